/*
 * Chooses one device identifier for requests: Android ID first, then OAID, then a random UUID kept
 * in private shared preferences so later calls reuse it. Every candidate passes through normalize,
 * which trims it and drops blank or listed placeholder values. The result also records which
 * source won, for the request fields.
 */
package com.belvetec.ang.util

import android.content.Context
import android.provider.Settings
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import java.util.Locale
import java.util.UUID

/** 聚合设备身份。 */
public object DeviceIdentityProvider {

    /**
     * Values are lowercased before lookup, so entries here must be lowercase; a match makes
     * normalize return null.
     */
    private val invalidIdentifiers = setOf(
        "0000000000000000",
        "9798d0d64618e47a",
    )
    private const val PREFS_NAME = "device_identity"
    private const val KEY_INSTALLATION_ID = "installation_id"

    public enum class Source(public val wireValue: String) {
        ANDROID_ID("android_id"),
        OAID("oaid"),
        INSTALLATION_ID("installation_id"),
    }

    public data class DeviceIdentity(
        val deviceId: String,
        val oaid: String?,
        val source: Source,
    ) {
        public fun requestFields(): Map<String, Any?> = mapOf(
            "android_id" to deviceId, // 值为最终 device_id。
            "oaid" to oaid,
            "device_id_source" to source.wireValue,
        )
    }

    /** 同步读取 Android ID 与 OAID。 */
    public fun get(context: Context): DeviceIdentity {
        val appContext = context.applicationContext
        val androidId = normalize(
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID),
        )
        // Any exception from the OAID lookup is caught and treated the same as no OAID.
        val oaid = runCatching { DeviceIdentifier.getOAID(appContext) }.getOrNull()?.let(::normalize)

        // Android ID 优先；它不可用时使用 OAID。两者都没有时才使用安装随机 ID。
        return when {
            androidId != null -> DeviceIdentity(
                deviceId = androidId,
                oaid = oaid,
                source = Source.ANDROID_ID,
            )
            // With no Android ID, the OAID fills both deviceId and oaid.
            oaid != null -> DeviceIdentity(oaid, oaid, Source.OAID)
            else -> DeviceIdentity(installationId(appContext), null, Source.INSTALLATION_ID)
        }
    }

    private fun installationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored value that normalizes to null is replaced by a new UUID and saved.
        return normalize(prefs.getString(KEY_INSTALLATION_ID, null)) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALLATION_ID, it).apply()
        }
    }

    private fun normalize(value: String?): String? {
        // For example, "  abc " becomes "abc", and "   " returns null.
        val normalized = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
        if (normalized.lowercase(Locale.ROOT) in invalidIdentifiers) return null
        return normalized
    }
}
