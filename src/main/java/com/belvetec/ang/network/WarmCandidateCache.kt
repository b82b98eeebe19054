/*
 * A failure from one source is logged and does not stop the other fetches. The shared warming flag
 * is reset however the refresh ends.
 */
package com.belvetec.ang.network

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

// Refreshes every signed config source in parallel, then clears the warming flag.
private suspend fun warmCandidateCache() {
    try {
        // supervisorScope keeps one failing child from cancelling its siblings.
        supervisorScope {
            ApiClient.configSources().map { address ->
                launch {
                    try {
                        ApiClient.fetchSignedCandidates(address)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        Log.w("vpnapp.example", "Could not refresh a signed API configuration", e)
                    }
                }
            }.forEach { it.join() }
        }
    } finally {
        // Runs on success, failure or cancellation, so the flag never stays set after this exits.
        ApiClient.warmingCandidates.set(false)
    }
}
