package com.belvetec.ang.ui.fragments

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.CellularFallback
import com.belvetec.ang.ui.CellularProgressDialog
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.Utils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!
    private var checkDialog: Dialog? = null
    private var cellularFallbackJob: Job? = null
    private var cellularProgress: CellularProgressDialog? = null
    private var cellularPrompt: Dialog? = null
    private var wifiCheckJob: Job? = null
    private var networkUiStatus: NetworkUiStatus = NetworkUiStatus.NONE

    private var isToggleInFlight = false
    private var isRunningUi = false
    private var isConnectingUi = false
    private var isDisconnectingUi = false
    private var connectAttemptId = 0
    private var faultedConnectAttemptId = 0
    private var connectTimeoutJob: Job? = null
    private val logTag: String
    private fun beginConnectAttempt(): Int {
        connectAttemptId += 1
        // Ids start at 1, so 0 never matches and means no fault recorded for the new attempt.
        faultedConnectAttemptId = 0
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        return connectAttemptId
    }

    private fun beginExternalConnectWait() {
        val attemptId = beginConnectAttempt()
        showConnectingState()
        scheduleConnectTimeout(attemptId)
        MessageUtil.sendMsg2Service(requireContext(), 1, "")
    }

    private fun finishConnectAttempt() {
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        cancelDisconnectLoading()
        faultedConnectAttemptId = 0
        isToggleInFlight = false
        isConnectingUi = false
        isDisconnectingUi = false
        ApiStorage.clearVpnStarting()
        showConnectionLoading(false)
    }

    private fun isCurrentConnectAttemptFaulted(): Boolean =
        connectAttemptId > 0 && faultedConnectAttemptId == connectAttemptId

    private fun startV2Ray() {
        val guid = MmkvManager.getSelectServer()
        // Without a selected server, the flags are reset and no attempt id is used.
        if (guid.isNullOrBlank()) {
            isToggleInFlight = false
            isConnectingUi = false
            showConnectionLoading(false)
            applyRunningState(false)
            showBottomToast("当前没有选中节点")
            return
        }

        Log.d(logTag, "startV2Ray: guid=$guid vpnMode=${SettingsManager.isVpnMode()}")

        val attemptId = beginConnectAttempt()
        showConnectingState()
        showBottomToast("正在启动服务")
        scheduleConnectTimeout(attemptId)
        ApiStorage.markVpnStarting()
        // A synchronous throw from the start call goes through the same failure path as a timeout,
        // tagged with this attempt's id.
        try {
            V2RayServiceManager.startVService(requireContext())
        } catch (e: Throwable) {
            Log.e(logTag, "startV2Ray failed", e)
            val reason = serviceStartExceptionReason(e)
            handleServiceStartFailure(attemptId, reason)
        }
    }

    private fun scheduleConnectTimeout(attemptId: Int) {
        connectTimeoutJob?.cancel()
        connectTimeoutJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(12_000)
            // A stale timer does nothing: it acts only while the UI still shows connecting and no
            // newer attempt has started since it was armed.
            if (!isConnectingUi || attemptId != connectAttemptId) return@launch

            // Before reporting a timeout the service is asked once more, waiting up to 1.5 s; no
            // reply counts as not running.
            val running = queryRunningState(1_500) == true
            if (running) {
                finishConnectAttempt()
                applyRunningState(true)
                return@launch
            }

            handleServiceStartFailure(attemptId, "service_timeout")
        }
    }

    private fun disconnectNow() {
        checkDialog?.dismiss()
        cellularFallbackJob?.cancel()
        cellularPrompt?.dismiss()
        wifiCheckJob?.cancel()
        setNetworkUiStatus(NetworkUiStatus.NONE)
        // Tapping disconnect during a connect cancels that attempt instead of stopping the
        // service; repeat taps while disconnecting are ignored.
        if (isConnectingUi) {
            if (!isDisconnectingUi) {
                cancelConnectingState()
            }
            return
        }
        if (isDisconnectingUi) return
        isDisconnectingUi = true
        isToggleInFlight = true
        scheduleDisconnectLoading()
        Log.d(logTag, "disconnectNow: running=${V2RayServiceManager.isRunning()}")
        V2RayServiceManager.stopVService(requireContext())
    }

    // Asks the service for its state and waits for the reply broadcast; null if none arrives in time.
    private suspend fun queryRunningState(timeoutMs: Long): Boolean? = withContext(Dispatchers.Main) {
        val context = requireContext()
        // An empty slot means no reply yet; a false reply still ends the wait.
        val resultHolder = Ref.ObjectRef<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Other broadcasts on the same action are ignored; only a running-state reply
                // fills the result.
                if (intent?.getIntExtra("key", 0) == AppConfig.MSG_STATE_RUNNING) {
                    resultHolder.element = intent.getBooleanExtra("state", false)
                }
            }
        }
        // The receiver is registered before the request goes out, so a fast reply cannot arrive
        // before anything is listening.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("sulian.v2.com.action.activity"),
            Utils.receiverFlags()
        )
        try {
            MessageUtil.sendMsg2Service(context, 1, "")
            val start = SystemClock.elapsedRealtime()
            // The loop checks every 100 ms, so a 1 500 ms timeout gives about 15 checks.
            while (resultHolder.element == null && SystemClock.elapsedRealtime() - start < timeoutMs) {
                delay(100L)
            }
            resultHolder.element
        } finally {
            // Unregistering in finally also covers timeout and cancellation, and an unregister
            // failure cannot replace the result.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    // Stops the service for a restart and waits until the stop broadcast arrives or the timeout passes.
    private suspend fun waitForStopBroadcast(timeoutMs: Long): Boolean = withContext(Dispatchers.Main) {
        val context = requireContext()
        val stopped = Ref.BooleanRef()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.getIntExtra("key", 0) == AppConfig.MSG_STATE_STOP_SUCCESS) {
                    stopped.element = true
                }
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("sulian.v2.com.action.activity"),
            Utils.receiverFlags()
        )
        try {
            V2RayServiceManager.stopForRestart(context)
            val start = SystemClock.elapsedRealtime()
            while (!stopped.element && SystemClock.elapsedRealtime() - start < timeoutMs) {
                delay(50)
            }
            stopped.element
        } finally {
            try {
                context.unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
        }
    }

    private fun applyRunningState(isRunning: Boolean) {
        isConnectingUi = false
        isRunningUi = isRunning
        if (!isRunning) {
            isDisconnectingUi = false
            cancelDisconnectLoading()
        }
        // The state flags above are updated even after the view is gone; only the widgets are
        // skipped.
        if (_binding == null) return

        binding.ivDisconnect.setImageResource(
            if (isRunning) R.drawable.home_disconnect else R.drawable.home_connect
        )
        binding.tvServerDelay.text = formatDelay(ApiStorage.getNodeDelay(), isRunning)

        if (!isRunning) {
            wifiCheckJob?.cancel()
            cellularFallbackJob?.cancel()
            // While the cellular progress dialog shows a switch in progress or a failure, stopping
            // leaves it on a failure state instead of clearing it. NETWORK_LOST is kept as is.
            if (cellularProgress != null && networkUiStatus in setOf(
                    NetworkUiStatus.SWITCHING, NetworkUiStatus.FAILED,
                    NetworkUiStatus.SWITCH_FAILED, NetworkUiStatus.NETWORK_LOST
                )
            ) {
                setNetworkUiStatus(if (networkUiStatus == NetworkUiStatus.NETWORK_LOST) NetworkUiStatus.NETWORK_LOST else NetworkUiStatus.SWITCH_FAILED)
                return
            }

            setNetworkUiStatus(NetworkUiStatus.NONE)
            return
        }

        // An active fallback job sets the status itself, so it is left alone here.
        val pendingSwitch = cellularFallbackJob?.isActive == true
        when {
            pendingSwitch -> Unit
            CellularFallback.getSelectedHandle() != 0L -> {
                setNetworkUiStatus(NetworkUiStatus.ACTIVE)
            }
            // When running without a selected cellular handle, a leftover ACTIVE or SWITCHING is
            // cleared; other statuses stay.
            networkUiStatus == NetworkUiStatus.ACTIVE || networkUiStatus == NetworkUiStatus.SWITCHING -> {
                setNetworkUiStatus(NetworkUiStatus.NONE)
            }
        }
    }
}
