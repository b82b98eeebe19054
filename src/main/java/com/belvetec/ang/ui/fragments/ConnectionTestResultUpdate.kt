/*
 * Applies one finished TCP probe result to HomeFragment's spinner, result text and network status.
 * It is built and run by ConnectionTestRunner on the main dispatcher. Each check returns early, so
 * only a current probe reaches the status and fallback steps.
 */
package com.belvetec.ang.ui.fragments

import android.net.Network
import android.view.View
import com.belvetec.ang.network.CellularFallback

/**
 * 把一次节点测速的结果写回首页。
 *
 * 先校验 binding、弹窗、代际、尝试号、手机卡 epoch 和节点端点，避免旧测试覆盖新连接。
 */
class ConnectionTestResultUpdate(
    private val fragment: HomeFragment,
    private val generation: Int,
    private val testAttempt: Int,
    private val testEpoch: Int,
    private val guid: String,
    private val server: String,
    private val port: Int,
    private val handle: Long,
    private val mobile: CellularFallback,
    private val network: Network?,
    private val delay: Long
) {
    suspend operator fun invoke() {
        // Any mismatch drops the result silently and leaves the spinner and text as they were.
        if (fragment._binding == null ||
            fragment.checkDialog?.isShowing != true ||
            generation != fragment.connectionTestGeneration ||
            testAttempt != fragment.connectAttemptId ||
            testEpoch != fragment.cellularEpoch ||
            !fragment.sameCellularEndpoint(guid, server, port)
        )
            return

        fragment.pbTcp?.visibility = View.GONE
        // With handle 0 the probed network must still be the current Wi-Fi from mobile.wifi. If
        // network is null and there is no Wi-Fi, both sides are null and the check passes.
        if (handle != mobile.selectedHandle ||
            (handle == 0L && network?.networkHandle != mobile.wifi(fragment.requireContext())?.networkHandle)
        ) {
            fragment.tvTcpResult?.text = "网络已变化，请重新检测"
            // Only a pending Wi-Fi check is cleared; any other status is kept.
            if (fragment.networkUiStatus == HomeFragment.NetworkUiStatus.WIFI_CHECKING) {
                fragment.setNetworkUiStatus(HomeFragment.NetworkUiStatus.NONE)
            }
            return
        }

        // The busy value is checked before the formatting below, so it gets its own message
        // instead of a delay or failure text.
        if (delay == CellularFallback.PROBE_BUSY) {
            fragment.tvTcpResult?.text = "检测繁忙，请稍后重试"
            if (fragment.networkUiStatus == HomeFragment.NetworkUiStatus.WIFI_CHECKING) {
                fragment.setNetworkUiStatus(HomeFragment.NetworkUiStatus.NONE)
            }
            return
        }

        // For example, 42 shows as "42ms" and -1 shows as the failure text.
        fragment.tvTcpResult?.text = delay.let {
            if (it >= 0L) "${it}ms" else "失败"
        }
        // Only a handle-0 probe over a specific network updates the Wi-Fi status.
        if (handle == 0L && network != null) {
            fragment.setNetworkUiStatus(
                if (delay >= 0L) HomeFragment.NetworkUiStatus.WIFI_READY
                else HomeFragment.NetworkUiStatus.WIFI_FAILED
            )
        }
        // Every failure is logged. A mobile fallback is offered only after a Wi-Fi probe, and it
        // carries testAttempt so it stays tied to this attempt.
        if (delay < 0L) {
            fragment.reportUserEventLog("连接检测失败", "TCP Ping失败")
            if (handle == 0L && network != null) {
                fragment.offerMobileFallback(guid, server, port, testAttempt)
            }
        }
    }
}
