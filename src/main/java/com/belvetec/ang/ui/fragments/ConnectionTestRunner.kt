/*
 * Measures TCP delay to server:port on a route chosen from handle and network. It then switches to
 * the main dispatcher and passes every identifier on to ConnectionTestResultUpdate, which discards
 * stale results.
 */
package com.belvetec.ang.ui.fragments

import android.net.Network
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.network.CellularFallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConnectionTestRunner(
    private val handle: Long,
    private val network: Network?,
    private val server: String,
    private val port: Int,
    private val fragment: HomeFragment,
    private val generation: Int,
    private val testAttempt: Int,
    private val testEpoch: Int,
    private val guid: String,
    private val mobile: CellularFallback
) {
    suspend operator fun invoke() {
        val delay =
            when {
                // A nonzero handle without a Network means the selected network is unavailable, so
                // -1 reports failure without probing.
                handle != 0L && network == null -> -1L
                // Without a network the ping uses the default route.
                network == null -> SpeedtestManager.tcping(server, port)
                else -> CellularFallback.tcp(network, server, port)
            }
        // The update reads and changes fragment views, so it must run on Main.
        withContext(Dispatchers.Main) {
            ConnectionTestResultUpdate(
                fragment,
                generation,
                testAttempt,
                testEpoch,
                guid,
                server,
                port,
                handle,
                mobile,
                network,
                delay
            )()
        }
    }
}
