/*
 * Picks the API base URL under ApiClient's discovery mutex, either reusing a recently verified
 * cached base or discovering a new one. A newly discovered base clears its failure entry, becomes
 * the verified base with a fresh timestamp, is saved through ApiStorage, and then the candidate
 * cache is warmed.
 */
package com.belvetec.ang.network

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

suspend fun CoroutineScope.initBaseUrlLocked(
    excludedBase: String?,
    forceRefresh: Boolean
): String {
    if (excludedBase != null) ApiClient.markFailed(excludedBase)
    ApiClient.discoveryMutex.withLock {
        // With forceRefresh true, the cached base is kept only if an excluded base was given, so a
        // plain forced refresh always rediscovers.
        val cached = ApiClient.baseUrl
        // A verified base is reused for one minute
        if (cached != null && !ApiClient.isCoolingDown(cached) && ApiClient.baseUrlVerified &&
            SystemClock.elapsedRealtime() - ApiClient.verifiedAt < 60_000L &&
            (!forceRefresh || excludedBase != null)
        ) {
            return cached
        }
        val discovered = ApiClient.fetchBaseUrlFromConfig(excludedBase, true)
        // Drops any failure entry for the discovered base so it is not treated as failed.
        ApiClient.failedUntil.remove(discovered)
        ApiClient.baseUrl = discovered
        ApiClient.baseUrlVerified = true
        ApiClient.verifiedAt = SystemClock.elapsedRealtime()
        ApiStorage.setBaseUrl(discovered)
        ApiClient.warmCandidateCache()
        return discovered
    }
}
