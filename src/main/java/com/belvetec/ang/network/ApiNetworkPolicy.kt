/*
 * Timeout limits in milliseconds for each network stage, plus a helper that cancels a suspending
 * block once its deadline passes.
 */
package com.belvetec.ang.network

import kotlinx.coroutines.withTimeoutOrNull

object ApiNetworkPolicy {
    const val CONFIG_TIMEOUT_MS = 3_000L
    const val DISCOVERY_TIMEOUT_MS = 6_000L
    const val PING_TIMEOUT_MS = 2_500L
    const val REQUEST_BUDGET_MS = 12_000L
    const val REQUEST_TIMEOUT_MS = 6_000L
    const val SELECTION_TIMEOUT_MS = 6_500L

    /**
     * Yields null instead of throwing when the block runs past timeoutMillis, which defaults to 12
     * seconds.
     */
    suspend fun <T> withinBudget(
        timeoutMillis: Long = REQUEST_BUDGET_MS,
        block: suspend () -> T,
    ): T? = withTimeoutOrNull(timeoutMillis) { block() }
}
