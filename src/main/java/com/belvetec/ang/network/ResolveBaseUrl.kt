/*
 * Resolves an API base URL through ApiEndpointDiscovery. It supplies the URLs from the cached
 * signed config, one deferred fetch per config source, empty primary and fallback lists, a
 * candidate test, and ApiClient's cooldown check.
 */
package com.belvetec.ang.network

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.resolveBaseUrl(
    excludedBase: String?,
    preferCached: Boolean
): String {
    val configSources = ApiClient.configSources()
    // This is an empty list when no signed config is held.
    val cachedBase = ApiClient.signedConfig?.apiUrls.orEmpty()
    // Each task is a lambda, so no source is fetched until discovery invokes it.
    val remoteConfigTasks = configSources.map { address -> suspend { signedCandidates(address) } }

    return ApiEndpointDiscovery.resolve(
        cachedBase = cachedBase,
        excludedBase = excludedBase,
        preferCached = preferCached,
        primaryCandidates = { emptyUrls() },
        fallbackCandidates = { emptyUrlsFallback() },
        testCandidate = { base -> testCandidate(base) },
        onCandidates = { },
        isCoolingDown = ApiClient::isCoolingDown,
        remoteConfigTasks = remoteConfigTasks
    )
}
