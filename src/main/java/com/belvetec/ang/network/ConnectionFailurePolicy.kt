/*
 * Classifies connection failure reasons. It says whether one was a cancellation and which stage
 * label to report.
 */
package com.belvetec.ang.network

object ConnectionFailurePolicy {
    fun isCancellation(reason: String, apiCode: Int? = null): Boolean =
        apiCode == -4 ||
            reason.contains("CancellationException") ||
            reason == "user_cancelled"

    /**
     * Known reasons and prefixes map to fixed stages, so "vpn_denied" gives "vpn_prepare". Any
     * unmatched reason keeps original.
     */
    fun stage(original: String, reason: String): String = when {
        reason == "mobile_network_lost" -> "network_lost"
        reason == "hev_tun_runtime_exit" -> "tun_runtime"
        reason == "service_timeout" -> "service_wait"
        reason == "service_start_deadline" -> "service_start_deadline"
        reason.startsWith("geo_assets_") -> "geo_assets"
        reason.startsWith("vpn_") -> "vpn_prepare"
        else -> original
    }
}
