package com.belvetec.ang.ui.fragments

import android.app.Dialog
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.CellularFallback
import com.belvetec.ang.network.NodeConnectDiagnostics
import com.belvetec.ang.ui.CellularProgressDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Handles the connecting and disconnecting UI state, node configuration and service
// start failures, connection loading and failure reporting, and the routing mode tabs
// and dialog. Members used here but declared elsewhere in the class:
//   private val binding: FragmentHomeBinding
//   internal fun setNetworkUiStatus(status: NetworkUiStatus)
//   internal fun applyRunningState(isRunning: Boolean)
//   internal fun showBottomToast(message: String)
//   enum class NetworkUiStatus
class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    private var activeRoutingIndex = 0
    private var cellularFallbackJob: Job? = null
    private var cellularPrompt: Dialog? = null
    internal var checkDialog: Dialog? = null
    private var cellularProgress: CellularProgressDialog? = null
    internal var connectAttemptId = 0
    private var faultedConnectAttemptId = 0
    private var isConnectingUi = false
    internal var isDisconnectingUi = false
    internal var isRunningUi = false
    internal var isToggleInFlight = false
    private var wifiCheckJob: Job? = null
    internal var networkUiStatus = NetworkUiStatus.NONE
    private var connectRequestJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var disconnectLoadingJob: Job? = null
    private var pendingVpnPermissionAction = VpnPermissionAction.NONE
    private var diagnosticAttemptId = ""
    internal var diagnosticNodeType: String? = null
    private var diagnosticStartedAt = 0L
    private val routingTabKey = ""

    private enum class VpnPermissionAction {
        NONE,
        CONNECT_NODE
    }

    /**
     * Switches the UI into the connecting state and shows the loading mask, labelled as a cellular
     * switch when fallback is in use.
     */
    internal fun showConnectingState() {
        checkDialog?.dismiss()
        wifiCheckJob?.cancel()
        cancelDisconnectLoading()
        isConnectingUi = true
        isRunningUi = true
        isDisconnectingUi = false
        // The flags above are set even without a view, so state stays consistent across view
        // recreation.
        if (_binding == null) return
        binding.ivDisconnect.setImageResource(R.drawable.home_disconnect)
        binding.tvServerDelay.text = "连接检测"
        // A cellular switch is under way when a fallback network handle is selected or the
        // fallback job is still running.
        val switching = CellularFallback.selectedHandle != 0L || cellularFallbackJob?.isActive == true
        setNetworkUiStatus(if (switching) NetworkUiStatus.SWITCHING else NetworkUiStatus.NONE)
        showConnectionLoading(true, if (switching) getString(R.string.cellular_switching) else "正在连接")
    }

    private fun cancelConnectingState() {
        wifiCheckJob?.cancel()
        setNetworkUiStatus(NetworkUiStatus.NONE)
        cellularFallbackJob?.cancel()
        cellularPrompt?.dismiss()
        connectRequestJob?.cancel()
        connectRequestJob = null
        pendingVpnPermissionAction = VpnPermissionAction.NONE
        // Marks the cancelled attempt in the same field the fault handlers set.
        faultedConnectAttemptId = connectAttemptId
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        ApiStorage.clearVpnStarting()
        isConnectingUi = false
        // The toggle stays in flight and disconnecting is set until the service stop completes.
        isToggleInFlight = true
        isDisconnectingUi = true
        showConnectionLoading(false)
        // The mask reappears only if the stop takes longer than 500 ms.
        scheduleDisconnectLoading()
        V2RayServiceManager.stopVService(requireContext())
    }

    /**
     * Replaces any pending disconnect-loading job before starting a new one.
     */
    private fun scheduleDisconnectLoading() {
        cancelDisconnectLoading()
        disconnectLoadingJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(500L)
            // Re-checked after the delay, because the disconnect may have finished or the view may
            // be gone.
            if (isDisconnectingUi && _binding != null) {
                showConnectionLoading(true, "正在断开")
            }
        }
    }

    private fun cancelDisconnectLoading() {
        disconnectLoadingJob?.cancel()
        disconnectLoadingJob = null
    }

    private fun handleNodeConfigFault(stopService: Boolean = true, attemptId: Int = connectAttemptId) {
        // A fault from an older attempt (positive id that no longer matches connectAttemptId) is
        // ignored so it cannot tear down a newer connection; an id of 0 or less means the current
        // attempt.
        if (attemptId > 0 && attemptId != connectAttemptId) return
        faultedConnectAttemptId = if (attemptId > 0) attemptId else connectAttemptId
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        cancelDisconnectLoading()
        ApiStorage.clearVpnStarting()
        isToggleInFlight = false
        isConnectingUi = false
        isDisconnectingUi = false
        showConnectionLoading(false)
        if (stopService && context != null) {
            V2RayServiceManager.stopVService(requireContext())
        }
        applyRunningState(false)
        showBottomToast("当前节点配置故障")
    }

    private fun handleServiceStartFailure(
        attemptId: Int = connectAttemptId,
        reason: String = "service_start_failure"
    ) {
        // Same rule as the node-config path: only the current attempt, or a non-positive id
        // meaning "current", may reset the UI.
        if (attemptId > 0 && attemptId != connectAttemptId) return
        faultedConnectAttemptId = if (attemptId > 0) attemptId else connectAttemptId
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        cancelDisconnectLoading()
        ApiStorage.clearVpnStarting()
        isToggleInFlight = false
        isConnectingUi = false
        isDisconnectingUi = false
        showConnectionLoading(false)
        // The order matters because the checks overlap, for example "vpn_config_x" maps to
        // vpn_prepare, not config_generate. Also "selected_server_missing" maps to
        // config_generate, and anything unmatched maps to core_start.
        val stage = when {
            reason == "mobile_network_lost" -> "network_lost"
            reason.startsWith("vpn_") -> "vpn_prepare"
            reason.contains("config") || reason.contains("selected_server") -> "config_generate"
            else -> "core_start"
        }
        reportConnectionFailure(stage, reason)
        // Setting NETWORK_LOST first keeps the next check from turning this case into
        // SWITCH_FAILED, since only SWITCHING and ACTIVE are rewritten.
        if (reason == "mobile_network_lost" && cellularProgress != null) {
            setNetworkUiStatus(NetworkUiStatus.NETWORK_LOST)
        }
        if (cellularProgress != null && networkUiStatus in setOf(NetworkUiStatus.SWITCHING, NetworkUiStatus.ACTIVE)) {
            setNetworkUiStatus(NetworkUiStatus.SWITCH_FAILED)
        }
        // Skipped when detached, because requireContext() would throw.
        if (context != null) {
            V2RayServiceManager.stopVService(requireContext())
        }
        applyRunningState(false)
        // The toast is shown only while the view is at least STARTED.
        if (viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            val message = when {
                reason == "mobile_network_lost" -> "手机移动网络已断开，请检查信号或重新连接"
                reason == "hev_tun_runtime_exit" -> "VPN 转发已中断，请重新连接"
                reason.startsWith("vpn_permission_") -> "VPN 授权已失效，请重新连接并授权"
                reason.startsWith("vpn_interface_null") -> "系统未能创建 VPN，请检查其他 VPN 或系统限制"
                else -> "连接启动失败，请重试"
            }
            showBottomToast(message)
        }
    }

    private fun showConnectionLoading(show: Boolean, message: String = "正在连接") {
        if (_binding == null) return
        binding.tvConnectionLoading.text = message
        // Cancel is offered only during a connect, never while disconnecting.
        val canCancel = show && isConnectingUi && !isDisconnectingUi
        binding.btnCancelConnection.visibility = if (canCancel) View.VISIBLE else View.GONE
        binding.connectionLoadingMask.visibility = if (show) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when the
        // mask toggles.
        binding.networkStatusRow.visibility =
            if (show || networkUiStatus == NetworkUiStatus.NONE) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The last value sent is whether the view was at least STARTED when the failure happened.
     */
    private fun reportConnectionFailure(
        stage: String,
        reason: String,
        apiCode: Int? = null,
        nodeType: String? = diagnosticNodeType,
        payloadLength: Int? = null
    ) {
        // Attempt id and start time are created lazily when unset, so every report carries both.
        if (diagnosticAttemptId.isBlank()) diagnosticAttemptId = NodeConnectDiagnostics.newAttemptId()
        if (diagnosticStartedAt <= 0L) diagnosticStartedAt = SystemClock.elapsedRealtime()
        NodeConnectDiagnostics.reportFailure(
            diagnosticAttemptId,
            stage,
            ApiStorage.getNodeId(),
            reason,
            diagnosticStartedAt,
            apiCode,
            nodeType,
            payloadLength,
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        )
    }

    private fun restoreRoutingTab() {
        // Clamps the stored value to the two tabs, for example 5 becomes 1 and -1 becomes 0.
        activeRoutingIndex = MmkvManager.decodeSettingsInt(routingTabKey, 0).coerceIn(0, 1)
        applyRoutingPreset(activeRoutingIndex)
        updateRoutingTabUi()
    }

    private fun updateRoutingTabUi() {
        if (_binding == null) return
        renderRoutingTab(binding.tvSmartMode, activeRoutingIndex == 0)
        renderRoutingTab(binding.tvGlobalMode, activeRoutingIndex == 1)
    }

    private fun renderRoutingTab(view: TextView, selected: Boolean) {
        if (selected) {
            view.setTextColor(Color.parseColor("#1DBD89"))
            view.setShadowLayer(4f, 0f, 2f, Color.parseColor("#80009D72"))
        } else {
            view.setTextColor(Color.parseColor("#7E7E86"))
            view.setShadowLayer(4f, 0f, 2f, Color.parseColor("#66838383"))
        }
    }

    private fun showRoutingModeDialog() {
        if (_binding == null) return

        val dialog = Dialog(requireContext(), R.style.RoutingDialog)
        val root = layoutInflater.inflate(R.layout.dialog_home_routing_mode, null, false)
        val close = root.findViewById<View>(R.id.btnRoutingClose)
        val smart = root.findViewById<View>(R.id.optionSmart)
        val global = root.findViewById<View>(R.id.optionGlobal)
        val smartIcon = root.findViewById<View>(R.id.ivOptionSmart)
        val globalIcon = root.findViewById<View>(R.id.ivOptionGlobal)
        val smartTitle = root.findViewById<TextView>(R.id.tvOptionSmartTitle)
        val globalTitle = root.findViewById<TextView>(R.id.tvOptionGlobalTitle)
        val dialogCard = root.findViewById<View>(R.id.routingDialogCard)

        applyRoutingDialogState(smartIcon, globalIcon, smartTitle, globalTitle)
        dialog.setContentView(root)
        dialog.setCancelable(true)
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog.setCanceledOnTouchOutside(true)
        // Consume clicks on the card so they do not reach the dismissable outside area
        dialogCard.setOnClickListener { }
        close.setOnClickListener { dialog.dismiss() }
        smart.setOnClickListener {
            if (selectRoutingMode(0)) dialog.dismiss()
        }
        global.setOnClickListener {
            if (selectRoutingMode(1)) dialog.dismiss()
        }
        dialog.show()
    }

    private fun applyRoutingDialogState(
        smartIcon: View,
        globalIcon: View,
        smartTitle: TextView,
        globalTitle: TextView
    ) {
        // Icons change only when the views are ImageViews; otherwise only the title colours
        // change.
        val smartSelected = activeRoutingIndex == 0
        (smartIcon as? ImageView)?.setImageResource(if (smartSelected) R.drawable.ic_home_routing_selected else R.drawable.ic_home_routing_unselected)
        (globalIcon as? ImageView)?.setImageResource(if (smartSelected) R.drawable.ic_home_routing_unselected else R.drawable.ic_home_routing_selected)
        smartTitle.setTextColor(Color.parseColor(if (smartSelected) "#029D72" else "#333333"))
        globalTitle.setTextColor(Color.parseColor(if (smartSelected) "#333333" else "#029D72"))
    }

    private fun selectRoutingMode(index: Int): Boolean {
        // Mode changes are refused while running; returning false keeps the dialog open.
        if (isRunningUi) {
            showBottomToast("连接中不能切换模式")
            return false
        }
        // Re-selecting the current mode just closes the dialog without reapplying the preset.
        if (activeRoutingIndex == index) return true
        activeRoutingIndex = index
        MmkvManager.encodeSettings(routingTabKey, activeRoutingIndex)
        applyRoutingPreset(activeRoutingIndex)
        updateRoutingTabUi()
        return true
    }

    private fun applyRoutingPreset(index: Int) {
        // Smart mode uses preset 0, global mode uses preset 2
        val preset = if (index == 0) 0 else 2
        SettingsManager.resetRoutingRulesetsFromPresets(requireContext(), preset)
    }

}
