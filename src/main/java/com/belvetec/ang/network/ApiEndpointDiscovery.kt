/*
 * Returns the first API base URL that passes a health probe, racing several candidate sources
 * under one overall timeout. resolve starts the primary source, a fallback delayed by 200 ms, any
 * extra sources and, optionally, the cached list. Each source hands its URLs to available, which
 * probes them concurrently and returns the first success. All sources share one map of probe
 * deferreds keyed by URL, so a URL that two sources list is probed once, and a shared semaphore
 * caps concurrent probes at 64. If every source comes up empty, the cached list is probed once
 * more before an IOException is thrown.
 */
package com.belvetec.ang.network

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object ApiEndpointDiscovery {
    /**
     * Returns the first candidate whose probe succeeds, taken in completion order rather than list
     * order, or null once every probe has finished without success.
     */
    private suspend fun available(
        excluded: String,
        map: MutableMap<String, Deferred<String?>>,
        scope: CoroutineScope,
        semaphore: Semaphore,
        deferProbe: (String) -> Boolean,
        probe: suspend (String) -> Boolean,
        list: List<String>,
    ): String? {
        val sourceSlots = Semaphore(32)
        // Duplicates and the excluded URL are removed before the 32-candidate cap, so a 40-entry
        // list with 10 repeats leaves at most 30 probes.
        val candidates = list.distinct().filter { it != excluded }.take(32)
        val deferreds = candidates.map { url ->
            synchronized(map) {
                // Because getOrPut runs under the map lock, a URL that another source already
                // started is awaited here instead of being probed a second time.
                map.getOrPut(url) {
                    scope.async {
                        sourceSlots.withPermit {
                            semaphore.withPermit {
                                if (deferProbe(url)) delay(200)
                                try {
                                    if (probe(url)) url else null
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: Exception) {
                                    null
                                }
                            }
                        }
                    }
                }
            }
        }
        val pending = deferreds.toMutableList()
        while (pending.isNotEmpty()) {
            // select resumes with whichever pending probe finishes first and pairs it with its
            // deferred, so that deferred can be removed before the next round.
            val (completed, apiUrl) = kotlinx.coroutines.selects.select<Pair<Deferred<String?>, String?>> {
                pending.forEach { deferred -> deferred.onAwait { deferred to it } }
            }
            pending.remove(completed)
            if (apiUrl != null) return apiUrl
        }
        return null
    }

    suspend fun resolve(
        cached: List<String>,
        excluded: String,
        preferCached: Boolean,
        primary: suspend () -> List<String>,
        fallback: suspend () -> List<String>,
        probe: suspend (String) -> Boolean,
        save: (List<String>) -> Unit,
        timeoutMillis: Long = ApiNetworkPolicy.DISCOVERY_TIMEOUT_MS,
        deferProbe: (String) -> Boolean = { false },
        additionalSources: List<suspend () -> List<String>> = emptyList(),
    ): String {
        return withTimeoutOrNull(timeoutMillis) {
            coroutineScope {
                val semaphore = Semaphore(64)
                val map = linkedMapOf<String, Deferred<String?>>()
                val cacheLock = Any()
                var retainedCandidates = cached.distinct().take(32)

                suspend fun source(source: suspend () -> List<String>): String? {
                    return try {
                        val candidates = source()
                        synchronized(cacheLock) {
                            // Freshly fetched URLs go first, so 32 cached plus 5 new
                            // non-overlapping URLs saves the 5 new ones followed by the first 27
                            // cached.
                            retainedCandidates = (candidates + retainedCandidates).distinct().take(32)
                            save(retainedCandidates)
                        }
                        available(excluded, map, this, semaphore, deferProbe, probe, candidates)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        null
                    }
                }

                val sources = mutableListOf<Deferred<String?>>()
                sources += async { source(primary) }
                sources += async {
                    // The fallback waits 200 ms, giving the primary source a head start.
                    delay(200)
                    source(fallback)
                }
                additionalSources.mapTo(sources) { additional -> async { source(additional) } }
                if (preferCached) {
                    sources += async {
                        available(excluded, map, this@coroutineScope, semaphore, deferProbe, probe, cached)
                    }
                }
                try {
                    while (sources.isNotEmpty()) {
                        val (completed, apiUrl) = kotlinx.coroutines.selects.select<Pair<Deferred<String?>, String?>> {
                            sources.forEach { source -> source.onAwait { source to it } }
                        }
                        sources.remove(completed)
                        if (apiUrl != null) return@coroutineScope apiUrl
                    }
                    // This point is reached only when every source returned null or failed.
                    available(excluded, map, this, semaphore, deferProbe, probe, cached)
                        ?: throw java.io.IOException("No available API domain after health checks")
                } finally {
                    sources.forEach { it.cancel() }
                    synchronized(map) { map.values.toList() }.forEach { it.cancel() }
                }
            }
        } ?: throw java.io.IOException("API domain discovery timed out")
    }
}
