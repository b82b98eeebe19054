package com.belvetec.ang.ui.fragments

import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.NodeConnectDiagnostics
import com.belvetec.ang.ui.CellularProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    private val logTag = "HomeFragment"
    private enum class VpnPermissionAction {
        NONE,
        CONNECT_NODE
    }

    private var pendingVpnPermissionAction: VpnPermissionAction = VpnPermissionAction.NONE
    private var vpnPermissionNode = 0
    private var vpnPermissionRequestedAt = 0L
    private var vpnPermissionOwner: String? = null
    private var connectRequestJob: Job? = null
    private var activeRoutingIndex = 0
    private var diagnosticAttemptId: String? = null
    private var diagnosticNodeType: String? = null
    private var diagnosticStartedAt = 0L
    private var isConnectingUi = false
    private var isToggleInFlight = false
    private var cellularProgress: CellularProgressDialog? = null
    private var networkUiStatus: NetworkUiStatus = NetworkUiStatus.NONE
    private lateinit var requestVpnPermission: ActivityResultLauncher<Intent>

    private fun sameCellularEndpoint(serverGuid: String, host: String, port: Int): Boolean {
        // Matches only the currently selected server; an unparsable stored port never matches.
        if (serverGuid != MmkvManager.selectServer) return false
        val config = MmkvManager.decodeServerConfig(serverGuid) ?: return false
        return config.server == host && config.serverPort?.toIntOrNull() == port
    }

    private fun setNetworkUiStatus(status: NetworkUiStatus) {
        networkUiStatus = status
        // These statuses update the open dialog in place; NONE dismisses and drops it; any other
        // status leaves the dialog untouched.
        if (status in setOf(NetworkUiStatus.REQUESTING, NetworkUiStatus.CHECKING, NetworkUiStatus.SWITCHING, NetworkUiStatus.ACTIVE, NetworkUiStatus.FAILED, NetworkUiStatus.SWITCH_FAILED, NetworkUiStatus.BUSY, NetworkUiStatus.NETWORK_LOST)) {
            cellularProgress?.update(getString(status.message), status.busy, status.warning)
        } else if (status == NetworkUiStatus.NONE) {
            cellularProgress?.dismiss()
            cellularProgress = null
        }
        val view = _binding ?: return
        // The status row stays hidden while the loading mask covers the screen.
        view.networkStatusRow.visibility = if (status == NetworkUiStatus.NONE || view.connectionLoadingMask.isVisible) View.INVISIBLE else View.VISIBLE
        view.networkStatusProgress.visibility = if (status.busy) View.VISIBLE else View.GONE
        // A message id of 0 means the status has no text.
        view.tvNetworkStatus.text = if (status.message == 0) "" else getString(status.message)
        view.tvNetworkStatus.setTextColor(Color.parseColor(if (status.warning) "#B35D49" else "#008D70"))
    }
    private fun currentRouteModeForApi(): String =
        if (activeRoutingIndex == 1) "global" else "smart"

    private fun reportUserEventLog(eventName: String, eventContent: String) {
        // Tied to the view lifecycle, so it is cancelled with the view; failures are only logged.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { ApiService.reportUserEventLog(eventName, eventContent) }
                .onFailure { error -> Log.w(logTag, "reportUserEventLog failed", error) }
        }
    }

    private fun connectFromHome() {
        // Taps are ignored while a VPN permission dialog is pending, so a second request cannot
        // overwrite the recorded node and owner.
        if (pendingVpnPermissionAction != VpnPermissionAction.NONE) return
        diagnosticAttemptId = NodeConnectDiagnostics.newAttemptId()
        diagnosticStartedAt = SystemClock.elapsedRealtime()
        diagnosticNodeType = null
        val nodeId = ApiStorage.nodeId
        // A node id of zero or less means none is selected.
        if (nodeId <= 0) {
            isToggleInFlight = false
            showBottomToast("当前没有选中节点")
            return
        }
        showConnectingState()
        if (SettingsManager.isVpnMode) {
            val permissionIntent = try {
                VpnService.prepare(requireContext())
            } catch (error: Exception) {
                reportUserEventLog("VPN授权", "prepare_exception=${error.javaClass.simpleName}")
                showVpnPermissionIncomplete()
                return
            }
            // A non-null intent means the user still has to grant the VPN permission.
            if (permissionIntent != null) {
                // The pending action, time, owner and node are recorded before the dialog launches
                // so the result callback can match it to this attempt.
                pendingVpnPermissionAction = VpnPermissionAction.CONNECT_NODE
                vpnPermissionRequestedAt = SystemClock.elapsedRealtime()
                vpnPermissionOwner = permissionOwner()
                vpnPermissionNode = nodeId; recoverVpnPermissionWait()
                reportUserEventLog("VPN授权", "requested")
                try {
                    requestVpnPermission.launch(permissionIntent)
                } catch (error: Exception) {
                    // Clears the pending action when launching fails; otherwise every later
                    // connect would return early.
                    pendingVpnPermissionAction = VpnPermissionAction.NONE
                    reportUserEventLog("VPN授权", "launch_exception=${error.javaClass.simpleName}")
                    showVpnPermissionIncomplete()
                }
                return
            }
        }

        connectFromHomeInternal()
    }

    // Ends the attempt when the stored token changed while work was in flight.
    private fun abortForAccountChange(token: String?): Boolean {
        if (ApiStorage.token == token) return false
        finishConnectAttempt()
        applyRunningState(false)
        return true
    }

    private fun connectFromHomeInternal() {
        val nodeId = ApiStorage.nodeId
        if (nodeId <= 0) {
            isToggleInFlight = false
            isConnectingUi = false
            showConnectionLoading(false)
            applyRunningState(false)
            showBottomToast("当前没有选中节点")
            return
        }

        // Cancels any earlier request so only the latest tap can go on to write config and start
        // the service.
        connectRequestJob?.cancel()
        connectRequestJob = viewLifecycleOwner.lifecycleScope.launch {
            Log.d(
                logTag,
                "connectFromHomeInternal: start nodeId=$nodeId running=${V2RayServiceManager.isRunning()}"
            )
            val token = ApiStorage.token
            val response = ApiService.connectNode(
                mapOf(
                    "id" to nodeId,
                    "route_mode" to currentRouteModeForApi()
                )
            )
            // The token is captured before the request; if it changed during any suspension, the
            // result belongs to another account and is dropped. The same check follows every later
            // suspension.
            if (abortForAccountChange(token)) return@launch
            Log.d(logTag, "connectFromHomeInternal: connectNode code=${response.code} msg=${response.msg}")
            if (response.code != 200) {
                // Only non-positive codes are reported as failures; other non-200 codes are just
                // shown to the user.
                if (response.code <= 0) {
                    reportConnectionFailure("api_request", response.msg ?: "request_failed", response.code)
                }
                isToggleInFlight = false
                isConnectingUi = false
                showConnectionLoading(false)
                applyRunningState(false)
                showBottomToast(response.msg ?: "连接节点失败")
                return@launch
            }

            // The payload must be a JSON string under "data"; an object, number or missing field
            // gives null and counts as a missing payload.
            val payloadString = response.data
                ?.asJsonObject
                ?.get("data")
                ?.let { element ->
                    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                        element.asString
                    } else {
                        null
                    }
                }

            if (payloadString.isNullOrBlank()) {
                reportConnectionFailure("api_payload", "encrypted_payload_missing", response.code)
                handleNodeConfigFault(); return@launch
            }
            // Decrypting and parsing run off the main thread; any failure is logged and yields
            // null, which the validity check below rejects.
            val data = withContext(Dispatchers.Default) {
                runCatching {
                    Gson().fromJson(
                        AES.decrypt(encodedData = payloadString, keyString = BuildConfig.AES_KEY),
                        ConnectNodeData::class.java
                    )
                }.onFailure { error ->
                    Log.e(logTag, "connectFromHomeInternal: decrypt failed", error)
                }.getOrNull()
            }
            if (abortForAccountChange(token)) return@launch
            if (!isValidConnectNodeData(data)) {
                val reason = describeConnectNodeDataIssue(data)
                Log.e(logTag, "connectFromHomeInternal: invalid data reason=$reason")
                reportConnectionFailure("validate", reason, response.code, data?.nodeType, payloadString.length)
                handleNodeConfigFault(); return@launch
            }
            diagnosticNodeType = data?.nodeType
            val guid = withContext(Dispatchers.Default) { data?.upsertToMmkv(token) }
            if (abortForAccountChange(token)) return@launch
            Log.d(logTag, "connectFromHomeInternal: upsert guid=$guid")
            if (guid.isNullOrBlank()) {
                reportConnectionFailure("mmkv_write", "empty_guid", response.code, diagnosticNodeType, payloadString.length)
                handleNodeConfigFault()
                return@launch
            }
            // Reads the saved config back to confirm the write before starting the service with
            // it.
            val savedConfig = MmkvManager.decodeServerConfig(guid)
            if (savedConfig == null) {
                reportConnectionFailure("mmkv_verify", "readback_null", response.code, diagnosticNodeType, payloadString.length)
                handleNodeConfigFault()
                return@launch
            }
            restartV2RayLikeMain()
        }
    }

    // Starts directly when nothing runs; otherwise waits for the old service to stop first.
    private suspend fun restartV2RayLikeMain() {
        // Checks short-circuit, so the 300 ms query runs only when both local checks say stopped;
        // a null result counts as not running.
        val isCurrentlyRunning = V2RayServiceManager.isRunning() || V2RayServiceManager.hasLiveService(requireContext()) || queryRunningState(300L) ?: false
        Log.d(logTag, "restartV2RayLikeMain: running=$isCurrentlyRunning")
        if (!isCurrentlyRunning) {
            startV2Ray()
            return
        }
        // Waits up to 10 s for the stop broadcast; on timeout the new service is not started and
        // the UI returns to idle.
        val stopped = waitForStopBroadcast(10_000L)
        Log.d(logTag, "restartV2RayLikeMain: stopBroadcast=$stopped running=${V2RayServiceManager.isRunning()}")
        if (!stopped) {
            isToggleInFlight = false
            isConnectingUi = false
            showConnectionLoading(false)
            applyRunningState(false)
            showBottomToast("停止旧连接超时，请手动断开后重试")
            return
        }
        startV2Ray()
    }

}
