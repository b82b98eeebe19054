/*
 * Persists server profiles and settings in three MMKV stores. One holds the selected guid and the
 * guid list, one holds each profile's JSON keyed by guid, and one holds settings.
 * encodeServerConfig and removeServer keep the guid list and the profile store in step. Every read
 * decodes fresh from storage, so a write by one process is seen by the next read in another. The
 * stores open lazily on first use, which needs MMKV.initialize from AngApplication.onCreate to
 * have run already.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.ProfileItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The server profiles and the settings. Multi-process, because the VPN service runs in its own
 * process and reads what the UI writes.
 */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"

    /**
     * The stores open on first access, not when the object loads, so calls must come after
     * MMKV.initialize; the !! turns a failed open into an immediate exception.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)!! }
    private val profileStorage by lazy { MMKV.mmkvWithID("PROFILE_FULL_CONFIG", MMKV.MULTI_PROCESS_MODE)!! }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)!! }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    /**
     * Returns a fresh, mutable copy; changes to it are stored only when encoded back. A missing or
     * blank entry gives an empty list.
     */
    fun decodeServerList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_ANG_CONFIGS)
        if (json.isNullOrBlank()) return mutableListOf()
        return Gson().fromJson(json, object : TypeToken<MutableList<String>>() {}.type)
    }

    /**
     * Blank guids, missing entries and JSON that Gson cannot read all give null, not an exception.
     */
    fun decodeServerConfig(guid: String): ProfileItem? {
        if (guid.isBlank()) return null
        val json = profileStorage.decodeString(guid)
        if (json.isNullOrBlank()) return null
        return runCatching { Gson().fromJson(json, ProfileItem::class.java) }.getOrNull()
    }

    /** A blank guid saves a new server under a fresh guid; the guid used is returned. */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        // A blank guid gets a random UUID with the dashes removed, 32 hex characters, so a new
        // server never overwrites an existing one.
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        profileStorage.encode(key, Gson().toJson(config))
        val serverList = decodeServerList()
        // Saving again under an existing guid keeps its place in the list; a new guid goes to the
        // front, so the list runs newest first.
        if (!serverList.contains(key)) {
            serverList.add(0, key)
            mainStorage.encode(KEY_ANG_CONFIGS, Gson().toJson(serverList))
        }
        return key
    }

    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        // Removing the selected server also clears the selection, so a later getSelectServer
        // returns null.
        if (getSelectServer() == guid) mainStorage.remove(KEY_SELECTED_SERVER)
        val serverList = decodeServerList()
        serverList.remove(guid)
        mainStorage.encode(KEY_ANG_CONFIGS, Gson().toJson(serverList))
        // The list is rewritten before the profile is deleted; removing an unknown guid leaves the
        // list unchanged apart from re-encoding it.
        profileStorage.remove(guid)
    }

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    /**
     * A key that was never set reads as false.
     */
    fun decodeSettingsBool(key: String): Boolean = settingsStorage.decodeBool(key, false)

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean = settingsStorage.decodeBool(key, defaultValue)

    fun decodeSettingsInt(key: String, defaultValue: Int): Int = settingsStorage.decodeInt(key, defaultValue)

    fun decodeSettingsLong(key: String, defaultValue: Long): Long = settingsStorage.decodeLong(key, defaultValue)

    fun encodeSettings(key: String, value: String?) = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Int) = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Long) = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Boolean) = settingsStorage.encode(key, value)
}
