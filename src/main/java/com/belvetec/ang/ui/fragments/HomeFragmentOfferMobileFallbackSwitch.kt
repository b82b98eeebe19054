/*
 * Moves a running connection onto a cellular network: it requests a cellular lease, probes the
 * target host and port over it, selects the network, waits for the old service to stop and
 * restarts the proxy. After each suspension it re-checks the connect attempt, the epoch and the
 * endpoint, because other code may change them meanwhile. The finally block closes the lease only
 * when the network was never selected, and stops the service when the network was selected but the
 * proxy did not restart.
 */
package com.belvetec.ang.ui.fragments

import android.content.Context
import android.util.Log
import com.belvetec.ang.R
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.CellularFallback
import java.util.concurrent.CancellationException

internal suspend fun HomeFragment.offerMobileFallbackSwitch(
    mobile: CellularFallback,
    attempt: Int,
    epoch: Int,
    host: String,
    port: Int,
    guid: String,
    wifiHandle: Long?,
    restoreGeneration: Int,
    appContext: Context?,
) {
    // The finally block reads these three values to choose its cleanup.
    var lease: CellularFallback.Lease? = null
    var toggled = false
    var restarted = false
    try {
        setNetworkUiStatus(HomeFragment.NetworkUiStatus.REQUESTING)
        val acquired = mobile.request(requireContext())
        lease = acquired
        if (acquired?.network == null) {
            // The failure status and toast appear only if this attempt is still current; otherwise
            // the stale result is dropped silently.
            if (_binding != null && attempt == connectAttemptId && epoch == cellularEpoch && isRunningUi && !isDisconnectingUi) {
                setNetworkUiStatus(HomeFragment.NetworkUiStatus.FAILED)
                showBottomToast(getString(R.string.cellular_unavailable))
            }
            return
        }

        setNetworkUiStatus(HomeFragment.NetworkUiStatus.CHECKING)
        // -2 means the probe reported busy; any other negative result is a failure.
        when (mobile.tcp(acquired.network!!, host, port)) {
            // BUSY is not REQUESTING or CHECKING, so the finally block leaves this status in
            // place.
            CellularFallback.PROBE_BUSY -> {
                setNetworkUiStatus(HomeFragment.NetworkUiStatus.BUSY)
                return
            }
            in 0L..Long.MAX_VALUE -> Unit
            else -> {
                if (_binding != null && attempt == connectAttemptId && epoch == cellularEpoch && isRunningUi && !isDisconnectingUi) {
                    setNetworkUiStatus(HomeFragment.NetworkUiStatus.FAILED)
                    showBottomToast(getString(R.string.cellular_unavailable))
                }
                return
            }
        }

        // Returning here leaves toggled false, so finally closes the lease and resets a lingering
        // CHECKING status to NONE.
        if (_binding == null ||
            attempt != connectAttemptId ||
            epoch != cellularEpoch ||
            !sameCellularEndpoint(guid, host, port) ||
            !isRunningUi ||
            isDisconnectingUi
        ) {
            return
        }
        // This abandons the switch if the Wi-Fi network handle differs from the one captured when
        // the offer was made.
        if (mobile.wifi(requireContext())?.networkHandle != wifiHandle) return
        if (restoreGeneration != mobile.restoreGeneration()) return
        if (!mobile.select(acquired)) {
            setNetworkUiStatus(HomeFragment.NetworkUiStatus.FAILED)
            return
        }
        // From here on the finally block no longer closes the lease.
        toggled = true

        // Restart the proxy on the selected cellular network once the old service has stopped.
        isToggleInFlight = true
        showConnectingState()
        checkDialog?.dismiss()
        // Waits up to 10,000 ms for the old service's stop broadcast.
        val broadcastReceived = waitForStopBroadcast(10_000L)
        // If any check fails, restarted stays false and the finally block may stop the service.
        if (!broadcastReceived ||
            _binding == null ||
            attempt != connectAttemptId ||
            epoch != cellularEpoch ||
            isCurrentConnectAttemptFaulted() ||
            mobile.selectedHandle != acquired.network!!.networkHandle ||
            !sameCellularEndpoint(guid, host, port)
        ) {
            return
        }
        startV2Ray()
        restarted = true
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown rather than reported as a failure, and the finally block still
        // runs.
        throw cancelled
    } catch (error: Exception) {
        Log.w(logTag, "Mobile network switch failed", error)
        if (_binding != null &&
            attempt == connectAttemptId &&
            epoch == cellularEpoch &&
            restoreGeneration == mobile.restoreGeneration() &&
            !isDisconnectingUi
        ) {
            setNetworkUiStatus(
                if (toggled) HomeFragment.NetworkUiStatus.SWITCH_FAILED else HomeFragment.NetworkUiStatus.FAILED,
            )
            reportConnectionFailure(
                "mobile_switch",
                serviceStartExceptionReason(error),
                nodeType = diagnosticNodeType,
            )
        }
    } finally {
        // The marker is cleared only when the epoch still matches, so a newer offer's marker
        // survives.
        if (epoch == cellularEpoch) cellularOfferAttempt = -1
        when {
            !toggled -> lease?.close()
            // A restart succeeded, or a newer attempt or endpoint now owns the state, so nothing
            // is undone.
            restarted ||
                attempt != connectAttemptId ||
                epoch != cellularEpoch ||
                !sameCellularEndpoint(guid, host, port) ->
                Unit
            else -> {
                // Switched networks but the proxy was not restarted: stop the service
                // and return the UI to the disconnected state.
                V2RayServiceManager.stopVService(appContext!!)
                if (_binding != null && !isDisconnectingUi) {
                    // Only a SWITCHING status is turned into SWITCH_FAILED, and any other status
                    // is kept.
                    if (networkUiStatus == HomeFragment.NetworkUiStatus.SWITCHING) {
                        setNetworkUiStatus(HomeFragment.NetworkUiStatus.SWITCH_FAILED)
                    }
                    finishConnectAttempt()
                    applyRunningState(false)
                }
            }
        }
        // For example, a timed-out stop wait can leave CHECKING displayed, and toggled is true
        // then, so no reset happens here.
        if (!toggled &&
            _binding != null &&
            attempt == connectAttemptId &&
            epoch == cellularEpoch &&
            networkUiStatus in setOf(HomeFragment.NetworkUiStatus.REQUESTING, HomeFragment.NetworkUiStatus.CHECKING)
        ) {
            setNetworkUiStatus(HomeFragment.NetworkUiStatus.NONE)
        }
    }
}
