// Stand-in for Tencent's MMKV key-value store (its native library can't run here): the members the app calls, on SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String, private val mode: Int) {
    // Resolved on each use, so a store handed out before a new Application (as in tests) reads that one's files.
    private val prefs: SharedPreferences
        get() = appContext.getSharedPreferences(id, if (mode == MULTI_PROCESS_MODE) Context.MODE_MULTI_PROCESS else Context.MODE_PRIVATE)

    private fun put(block: SharedPreferences.Editor.() -> Unit): Boolean = prefs.edit().apply(block).commit()
    /**
     * Any failure, including use before initialize, yields the default here, whereas real MMKV
     * throws from mmkvWithID when initialize was not called.
     */
    private fun <T> read(default: T, block: SharedPreferences.() -> T): T = runCatching { prefs.block() }.getOrDefault(default)

    fun encode(key: String, value: String?): Boolean = put { putString(key, value) }
    fun encode(key: String, value: Int): Boolean = put { putInt(key, value) }
    fun encode(key: String, value: Long): Boolean = put { putLong(key, value) }
    fun encode(key: String, value: Boolean): Boolean = put { putBoolean(key, value) }
    fun encode(key: String, value: Double): Boolean = put { putLong(key, value.toRawBits()) }

    fun decodeString(key: String, defaultValue: String? = null): String? = read(defaultValue) { getString(key, defaultValue) }
    fun decodeInt(key: String, defaultValue: Int = 0): Int = read(defaultValue) { getInt(key, defaultValue) }
    fun decodeLong(key: String, defaultValue: Long = 0L): Long = read(defaultValue) { getLong(key, defaultValue) }
    fun decodeBool(key: String, defaultValue: Boolean = false): Boolean = read(defaultValue) { getBoolean(key, defaultValue) }
    fun decodeDouble(key: String, defaultValue: Double = 0.0): Double =
        read(defaultValue) { if (contains(key)) Double.fromBits(getLong(key, 0L)) else defaultValue }

    fun remove(key: String) {
        put { remove(key) }
    }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2
        private lateinit var appContext: Context
        private val instances = HashMap<String, MMKV>()

        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            // Only the path is computed; nothing is created there, and values live in
            // SharedPreferences files instead of MMKV's own files under this root.
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV? = mmkvWithID("mmkv.default")

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int = SINGLE_PROCESS_MODE): MMKV? =
            synchronized(instances) { instances.getOrPut(mmapID) { MMKV(mmapID, mode) } }
    }
}
