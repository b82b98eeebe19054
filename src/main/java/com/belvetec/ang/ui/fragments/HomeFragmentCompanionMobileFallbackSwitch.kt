/*
 * Moves a connection attempt from Wi-Fi onto mobile data while a progress dialog shows each
 * status, then either starts the VPN connection to host:port or shows why the switch failed. The
 * restore generation is read before anything else, and the dialog and job go into fields on the
 * fragment, so a later attempt can replace or cancel them. The coroutine runs switchTo and then
 * checks again whether its attempt is still current. If it is stale, it may give Wi-Fi back and
 * exits. If it is current, it either connects or restores Wi-Fi and shows a failure status.
 */
package com.belvetec.ang.ui.fragments

import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.network.CellularFallback
import com.belvetec.ang.ui.CellularProgressDialog
import kotlinx.coroutines.launch

// The mobile-data switch as HomeFragment's companion held it, kept out of the build (build-excludes.txt): it needs a
// CellularFallback (switchTo, mobileState, restoreAndRefresh...) that the project does not have. The home tab runs the
// switch in HomeFragmentOfferMobileFallbackSwitch.kt.
private object HomeFragmentCompanionMobileFallbackSwitch {
    /**
     * attempt and epoch are the fragment's counters at call time; epochIsCurrent compares them
     * with the live values. originalWifiHandle is passed to restoreAndRefresh whenever this switch
     * gives Wi-Fi back.
     */
    private fun offerMobileFallbackSwitch(
        fragment: HomeFragment,
        cellular: CellularFallback,
        attempt: Int,
        epoch: Int,
        host: String,
        port: Int,
        endpoint: String,
        originalWifiHandle: Long?,
    ) {
        val appContext = fragment.requireContext().applicationContext
        // Restores happen only while this generation is still current, so an older switch
        // cannot undo a newer restore.
        val generation = cellular.restoreGeneration()
        // Any earlier progress dialog is closed so that only one is ever held.
        fragment.cellularProgress?.dismiss()
        // Later status and failure updates go through fragment.cellularProgress, not a local, so
        // once a newer dialog replaces this one they reach the newer one.
        fragment.cellularProgress = CellularProgressDialog(fragment.requireContext()).apply {
            update(fragment.getString(R.string.cellular_requesting), true, false)
            show()
        }
        // The job is tied to the view's lifecycle scope, so it ends with the view, and it is
        // stored on the fragment so a later attempt can reach it.
        fragment.cellularFallbackJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
            // All five checks must hold. The view must still exist, no newer connect attempt or
            // cellular epoch may have started, the endpoint must be unchanged and no newer restore
            // generation may exist. Any one change marks this switch as stale.
            fun epochIsCurrent(): Boolean =
                fragment._binding != null && attempt == fragment.connectAttemptId && epoch == fragment.cellularEpoch &&
                    fragment.sameCellularEndpoint(endpoint, host, port) && cellular.isRestoreGenerationCurrent(generation)

            // Every status is kept, not just the last one, so a denial reported midway still
            // decides the final message.
            val statuses = ArrayList<String>()
            // The same staleness test is handed to switchTo as shouldContinue, so the switch can
            // consult it while it runs.
            val ok = cellular.switchTo(appContext, onStatus = { status ->
                statuses += status
                fragment.cellularProgress?.let { dialog ->
                    if (fragment.isAdded) {
                        dialog.update(status, indeterminate = true)
                    }
                }
            }, shouldContinue = { epochIsCurrent() && fragment.isAdded })
            // When the switch is stale, Wi-Fi is restored only if mobile data did not become
            // active and no newer restore generation exists.
            if (!epochIsCurrent() || !fragment.isAdded) {
                if (!cellular.mobileState().active && cellular.isRestoreGenerationCurrent(generation)) {
                    cellular.restoreAndRefresh(appContext, originalWifiHandle, generation)
                }
                return@launch
            }
            // ok is switchTo's result, and it is read only after the staleness check has passed.
            if (ok) {
                // setVpnMode's result only chooses the toast's wording; startConnect runs whether
                // or not it succeeded.
                val modeOk = SettingsManager.setVpnMode(appContext)
                fragment.startConnect(host, port)
                fragment.showPostSwitchVpnToast(modeOk)
                // The dialog closes only after the connection has been started.
                fragment.cellularProgress?.dismiss()
            } else {
                // On failure, a restore runs only when mobile data is active and this generation
                // is still current.
                if (cellular.mobileState().active && cellular.isRestoreGenerationCurrent(generation)) {
                    cellular.restoreAndRefresh(appContext, originalWifiHandle, generation)
                }
                // DENIED_STATUS is shown if it appeared anywhere among the statuses; otherwise
                // FAILED_STATUS is shown. For example, statuses of [requesting, DENIED_STATUS,
                // timeout] still show DENIED_STATUS.
                fragment.cellularProgress?.update(
                    if (statuses.any { it == CellularFallback.DENIED_STATUS }) {
                        CellularFallback.DENIED_STATUS
                    } else {
                        CellularFallback.FAILED_STATUS
                    },
                    indeterminate = false,
                )
                // The dialog is captured now, so that after the delay the identity check compares
                // against the dialog showing this failure.
                val dialog = fragment.cellularProgress
                val owner = fragment.viewLifecycleOwner
                // The failure text stays for 3.2 s; the dialog is then dismissed only if no
                // newer progress dialog has replaced it.
                owner.lifecycleScope.launch {
                    // The delay runs in the view's lifecycle scope, so the pending dismissal is
                    // dropped if the view is destroyed first.
                    kotlinx.coroutines.delay(3_200L)
                    if (fragment.cellularProgress === dialog) {
                        dialog?.dismiss()
                    }
                }
            }
        }
    }
}
