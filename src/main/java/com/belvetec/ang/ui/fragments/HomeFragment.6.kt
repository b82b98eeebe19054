package com.belvetec.ang.ui.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.CellularFallback
import com.belvetec.ang.ui.CellularProgressDialog
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part 6 of 12 of the HomeFragment class. It holds the connection-test
// dialog, the test runs and the mobile-data fallback prompt. Members declared in other
// parts that this part uses:
//   private fun getMainViewModel(): MainViewModel
//   internal fun sameCellularEndpoint(s: String, host: String, port: Int): Boolean
//   internal fun setNetworkUiStatus(status: NetworkUiStatus)
//   internal fun isCurrentConnectAttemptFaulted(): Boolean
//   internal fun showBottomToast(message: String)
//   enum NetworkUiStatus
class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null

    internal var isRunningUi = false

    internal var isDisconnectingUi = false

    private var isConnectingUi = false

    private var checkDialog: Dialog? = null

    private var tvTcpResult: TextView? = null

    private var tvRealResult: TextView? = null

    private var pbTcp: ProgressBar? = null

    private var pbReal: ProgressBar? = null

    private var connectionTestJob: Job? = null

    private var connectionTestWaitJob: Job? = null

    private var connectionTestGeneration = 0

    private var connectionTestMobileHandle: Long = 0L

    private var connectionTestNetworkHandle: Long? = null

    private var networkUiStatus = NetworkUiStatus.NONE

    private var connectAttemptId = 0

    private var cellularPrompt: Dialog? = null

    private var cellularProgress: CellularProgressDialog? = null

    private var cellularFallbackJob: Job? = null

    private var cellularEpoch = 0

    private var cellularOfferAttempt = -1

    private fun startConnectionTestFromHome() {
        // No second test is started while the dialog is open or a cellular switch is in progress.
        if (checkDialog?.isShowing == true || cellularFallbackJob?.isActive == true) {
            return
        }

        if (!(isRunningUi || isConnectingUi || V2RayServiceManager.isRunning())) {
            showBottomToast("请先连接后再检测")
            return
        }

        showCheckDialog()
        startConnectionTestsWhenReady()
    }

    private fun showCheckDialog() {
        if (checkDialog?.isShowing == true) return
        val view = layoutInflater.inflate(R.layout.dialog_connect_test_wrapper, null, false)
        tvTcpResult = view.findViewById<TextView>(R.id.tvTcpResult)
        tvRealResult = view.findViewById<TextView>(R.id.tvRealResult)
        pbTcp = view.findViewById<ProgressBar>(R.id.pbTcp)
        pbReal = view.findViewById<ProgressBar>(R.id.pbReal)
        view.findViewById<View>(R.id.btnCheckOk).setOnClickListener { checkDialog?.dismiss() }
        tvTcpResult?.text = "检测中..."
        tvRealResult?.text = "检测中..."
        tvTcpResult?.setText("检测中...")
        tvRealResult?.setText("检测中...")
        pbTcp?.visibility = View.VISIBLE
        pbReal?.visibility = View.VISIBLE
        val metrics = resources.displayMetrics
        // Screen width minus 48 dp, never below 1 px; for example, 1080 px at density 3 gives 1080
        // - 144 = 936.
        val width = (metrics.widthPixels - (48 * metrics.density).toInt()).coerceAtLeast(1)
        checkDialog = Dialog(requireContext(), R.style.AndroidUpdateDialog)
        checkDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        checkDialog?.setContentView(view, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        checkDialog?.setCancelable(true)
        val dialog = checkDialog
        dialog?.setOnDismissListener {
            // Only the dialog that is still current may reset state, so a replaced dialog being
            // dismissed late cannot cancel the tests of the newer one.
            if (checkDialog === dialog) {
                // Bumping the generation makes every pending wait or socket result compare unequal
                // and be dropped.
                connectionTestGeneration++
                connectionTestWaitJob?.cancel()
                connectionTestJob?.cancel()
                getMainViewModel().invalidateRealPing()
                // The status is reset only if it is still in the checking state, so a status set
                // meanwhile is kept.
                if (networkUiStatus == NetworkUiStatus.WIFI_CHECKING) setNetworkUiStatus(NetworkUiStatus.NONE)
            }
        }
        checkDialog?.show()
        checkDialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setPadding(0, 0, 0, 0)
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = attributes
            params.dimAmount = 0.7f
            attributes = params
        }
    }

    private fun startConnectionTestsWhenReady() {
        val attemptId = connectAttemptId
        connectionTestWaitJob?.cancel()
        val generation = ++connectionTestGeneration
        connectionTestWaitJob = viewLifecycleOwner.lifecycleScope.launch {
            // Wait up to 12 s for a pending connect attempt to settle before testing
            val deadline = System.currentTimeMillis() + 12_000L
            // The loop ends when the connect settles, faults, is replaced by a newer attempt, or
            // after 12 s; polling every 150 ms gives at most about 80 checks.
            while (isConnectingUi && !isCurrentConnectAttemptFaulted() && attemptId == connectAttemptId && System.currentTimeMillis() < deadline) {
                kotlinx.coroutines.delay(150L)
            }
            // The dialog may have been closed or a newer test started during the wait, so this
            // result is discarded.
            if (_binding == null || checkDialog?.isShowing != true || generation != connectionTestGeneration) return@launch
            if (isCurrentConnectAttemptFaulted() || !(isRunningUi || V2RayServiceManager.isRunning())) {
                pbTcp?.visibility = View.GONE
                pbReal?.visibility = View.GONE
                tvTcpResult?.text = "节点配置故障"
                tvRealResult?.text = "节点配置故障"
                return@launch
            }
            startConnectionTests()
        }
    }

    private fun startConnectionTests() {
        // A blank selection is treated the same as none.
        val guid = MmkvManager.getSelectServer()?.takeIf { it.isNotBlank() } ?: run {
            tvTcpResult?.text = "未选择节点"
            tvRealResult?.text = "未选择节点"
            tvTcpResult?.setText("未选择节点")
            tvRealResult?.setText("未选择节点")
            pbTcp?.visibility = View.GONE
            pbReal?.visibility = View.GONE
            return
        }
        val profile = MmkvManager.decodeServerConfig(guid)
        val address = profile?.server
        val port = profile?.serverPort?.toIntOrNull()
        // A missing address or a non-numeric port skips only the TCP probe; the real ping still
        // runs.
        if (address.isNullOrBlank() || port == null) {
            tvTcpResult?.text = "节点信息不完整"
            tvTcpResult?.setText("节点信息不完整")
            pbTcp?.visibility = View.GONE
            getMainViewModel().testCurrentServerRealPing(UUID.randomUUID().toString())
            return
        }
        val attemptId = connectAttemptId
        val epoch = cellularEpoch
        val generation = connectionTestGeneration
        val mobileHandle = CellularFallback.selectedHandle
        val appContext = requireContext()
        // With a selected cellular handle, the probe socket is bound to that network, otherwise to
        // Wi-Fi; if neither resolves, a plain Socket on default routing is used.
        val networkHandle = if (mobileHandle != 0L) CellularFallback.resolveCellular(appContext, mobileHandle) else CellularFallback.wifi(appContext)
        connectionTestNetworkHandle = networkHandle?.networkHandle
        connectionTestMobileHandle = mobileHandle
        // The Wi-Fi checking state is shown only when no cellular handle is selected and Wi-Fi
        // exists.
        if (CellularFallback.selectedHandle == 0L && CellularFallback.wifi(requireContext()) != null) {
            setNetworkUiStatus(NetworkUiStatus.WIFI_CHECKING)
        }
        connectionTestJob?.cancel()
        connectionTestJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val connected = try {
                (networkHandle?.socketFactory?.createSocket() ?: Socket()).use { socket ->
                    socket.connect(InetSocketAddress(address, port), 5000)
                }
                true
            } catch (e: Exception) {
                false
            }
            withContext(Dispatchers.Main) {
                // The socket result is dropped if the dialog closed, a newer test started, a new
                // connect attempt began or the cellular epoch moved on, so a stale result never
                // overwrites a newer one.
                if (_binding == null || checkDialog?.isShowing != true || generation != connectionTestGeneration || attemptId != connectAttemptId || epoch != cellularEpoch) return@withContext
                val tcpText = if (connected) getString(R.string.connection_connected) else getString(R.string.connection_network_error)
                tvTcpResult?.text = tcpText
                pbTcp?.visibility = View.GONE
            }
        }
        getMainViewModel().testCurrentServerRealPing(UUID.randomUUID().toString())
    }

    private fun isConnectionTestFailure(resultText: String): Boolean {
        // Whitespace is trimmed first; the English markers match case-insensitively and the other
        // markers match exactly.
        val text = resultText.trim()
        return text.contains("Fail", ignoreCase = true) || text.contains("Error", ignoreCase = true) || text.contains("失败") || text.contains("不可用") || text.contains("Unavailable", ignoreCase = true)
    }

    internal fun offerMobileFallback(address: String, host: String, port: Int, attempt: Int) {
        // The Wi-Fi handle is taken before any switch, so it can be restored if the switch is
        // abandoned or fails.
        val wifiHandle = CellularFallback.wifi(requireContext())?.networkHandle
        // A fallback is offered only in VPN mode, with no cellular network already selected and
        // with Wi-Fi present.
        if (!SettingsManager.isVpnMode || CellularFallback.selectedHandle != 0L || CellularFallback.wifi(requireContext()) == null) return
        if (cellularFallbackJob?.isActive == true) return
        if (cellularPrompt?.isShowing == true) return
        val epoch = cellularEpoch
        // Only one offer is made per cellular epoch; the dismiss listener clears the mark while
        // the epoch is unchanged, so a later failure in the same epoch can offer again.
        if (cellularOfferAttempt == epoch || !sameCellularEndpoint(address, host, port) || !isRunningUi || isConnectingUi || isDisconnectingUi) return
        cellularOfferAttempt = epoch

        // When the fallback is enabled, the switch starts at once without asking.
        if (CellularFallback.enabled()) {
            offerMobileFallbackSwitch(this, CellularFallback, attempt, epoch, host, port, address, wifiHandle)
            return
        }

        val dialog = Dialog(requireContext(), R.style.AndroidUpdateDialog)
        val view = layoutInflater.inflate(R.layout.dialog_cellular_fallback, null, false)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnDismissListener {
            if (epoch == cellularEpoch) cellularOfferAttempt = -1
        }
        view.findViewById<View>(android.R.id.button2).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(android.R.id.button1).setOnClickListener {
            dialog.dismiss()
            // The prompt can sit open while state changes, so the connect attempt, epoch, endpoint
            // and running state are checked again before switching.
            if (_binding == null || attempt != connectAttemptId || epoch != cellularEpoch || !sameCellularEndpoint(address, host, port) || !isRunningUi) return@setOnClickListener
            offerMobileFallbackSwitch(this, CellularFallback, attempt, epoch, host, port, address, wifiHandle)
        }
        cellularPrompt = dialog
        dialog.show()
        dialog.window?.apply {
            val metrics = resources.displayMetrics
            // The width is capped at 360 dp; for example, 2560 px at density 2 gives 2464, which
            // is capped to 720.
            val dialogWidth = (metrics.widthPixels - (48 * metrics.density).toInt()).coerceAtMost((360 * metrics.density).toInt()).coerceAtLeast(1)
            setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.42f)
        }
    }

    private companion object {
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
            fragment.cellularProgress = CellularProgressDialog(fragment.requireContext()).apply {
                update(fragment.getString(R.string.cellular_requesting), true, false)
                show()
            }
            fragment.cellularFallbackJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
                fun epochIsCurrent(): Boolean =
                    fragment._binding != null && attempt == fragment.connectAttemptId && epoch == fragment.cellularEpoch &&
                        fragment.sameCellularEndpoint(endpoint, host, port) && cellular.isRestoreGenerationCurrent(generation)

                val statuses = ArrayList<String>()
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
                if (ok) {
                    val modeOk = SettingsManager.setVpnMode(appContext)
                    fragment.startConnect(host, port)
                    fragment.showPostSwitchVpnToast(modeOk)
                    fragment.cellularProgress?.dismiss()
                } else {
                    if (cellular.mobileState().active && cellular.isRestoreGenerationCurrent(generation)) {
                        cellular.restoreAndRefresh(appContext, originalWifiHandle, generation)
                    }
                    fragment.cellularProgress?.update(
                        if (statuses.any { it == CellularFallback.DENIED_STATUS }) {
                            CellularFallback.DENIED_STATUS
                        } else {
                            CellularFallback.FAILED_STATUS
                        },
                        indeterminate = false,
                    )
                    val dialog = fragment.cellularProgress
                    val owner = fragment.viewLifecycleOwner
                    // The failure text stays for 3.2 s; the dialog is then dismissed only if no
                    // newer progress dialog has replaced it.
                    owner.lifecycleScope.launch {
                        kotlinx.coroutines.delay(3_200L)
                        if (fragment.cellularProgress === dialog) {
                            dialog?.dismiss()
                        }
                    }
                }
            }
        }
    }
}
