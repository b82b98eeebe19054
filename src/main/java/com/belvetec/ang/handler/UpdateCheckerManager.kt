/*
 * Compares the integer android_version from base_config with this build's VERSION_CODE. Each field
 * is read from a fresh response first and falls back to ApiStorage's value when the response is
 * missing, not 200, or lacks the field.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.BuildConfig
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage

/**
 * Checks the app's own update data: base_config's android_version, android_update and
 * android_note, read fresh, or from the values Splash cached when the request fails.
 */
object UpdateCheckerManager {

    /** The operator publishes one release channel, so a pre-release check reads the same data. */
    suspend fun checkForUpdate(includePreRelease: Boolean = false): CheckUpdateResult {
        // A non-200 code, no data, or data that is not an object leaves config null, so every read
        // below falls back to ApiStorage.
        val config = ApiService.baseConfig().takeIf { it.code == 200 }
            ?.data?.takeIf { it.isJsonObject }?.asJsonObject
        // A JSON null counts as absent, so a null field falls back instead of failing.
        fun read(key: String) = config?.get(key)?.takeIf { !it.isJsonNull }?.asString
        // A version that is not an integer, such as "1.2", falls back to the stored code; a remote
        // "42" against VERSION_CODE 41 reports an update.
        val latest = read("android_version")?.toIntOrNull() ?: ApiStorage.getAndroidVersion()
        // Equal or lower codes report no update and skip reading notes and link.
        if (latest <= BuildConfig.VERSION_CODE) return CheckUpdateResult(hasUpdate = false)
        return CheckUpdateResult(
            hasUpdate = true,
            latestVersion = latest.toString(),
            releaseNotes = read("android_note") ?: ApiStorage.getAndroidNote(),
            downloadUrl = read("android_update") ?: ApiStorage.getAndroidUpdate(),
        )
    }
}
