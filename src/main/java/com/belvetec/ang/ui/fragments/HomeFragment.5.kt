package com.belvetec.ang.ui.fragments

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.CellularFallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    private var isRunningUi = false
    private var isConnectingUi = false
    private var serviceStateSyncJob: Job? = null
    private var defaultNodeJob: Job? = null
    private var updateNoticeShowing = false
    private var androidUpdateClosedThisHomeVisit = false

    private companion object {
        /**
         * Lives on the companion object, so the skipped day survives view and fragment recreation
         * within the process but is lost when the process ends.
         */
        private var androidUpdateSkipDateInSession: String? = null
    }

    private var pbReal: ProgressBar? = null
    private var tvRealResult: TextView? = null
    private var checkDialog: Dialog? = null
    private var connectionTestNetworkHandle: Long? = null
    private var connectionTestMobileHandle: Long = 0L

    /**
     * Puts the skip button at the close button's index, so it takes that slot. It stays disabled
     * through a five-second countdown.
     */
    private fun bindUpdateSkipButton(root: View, dialog: Dialog) {
        val closeButton = root.findViewById<ImageView>(R.id.btnVipSvipNoticeClose)
        val parent = closeButton.parent as? ViewGroup ?: return
        val insertIndex = parent.indexOfChild(closeButton)
        closeButton.visibility = View.GONE

        val skipButton = TextView(requireContext()).apply {
            gravity = Gravity.CENTER
            textSize = 14f
            setTextColor(Color.parseColor("#F2FFFFFF"))
            isEnabled = false
            alpha = 0.65f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (36 * resources.displayMetrics.density).toInt(),
            ).apply {
                topMargin = (18 * resources.displayMetrics.density).toInt()
            }
            setOnClickListener {
                if (!isEnabled) return@setOnClickListener
                androidUpdateSkipDateInSession = todayKey()
                dialog.dismiss()
            }
        }
        parent.addView(skipButton, insertIndex)
        // Tied to the view lifecycle, so the countdown stops if the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            for (second in 5 downTo 1) {
                skipButton.text = "跳过更新($second秒)"
                delay(1000)
            }
            skipButton.text = "YES, I HEAR IT"
            skipButton.isEnabled = true
            skipButton.alpha = 1f
        }
    }

    /**
     * An eight-digit day key in the default time zone. Equal keys mean the same local day.
     */
    private fun todayKey(): String {
        return java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault()).format(java.util.Date())
    }

    private fun openAndroidUpdateUrl(updateUrl: String?) {
        val targetUrl = updateUrl.orEmpty().trim()
        if (targetUrl.isBlank()) {
            showBottomToast("更新地址未配置")
            return
        }
        val fixedUrl = if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
            targetUrl
        } else {
            "http://$targetUrl"
        }
        // startActivity throws when no app handles the URI. A toast is shown instead.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl)))
        }.onFailure {
            showBottomToast("无法打开更新地址")
        }
    }

    private fun formatCouponValue(value: Double): String {
        // Whole values drop the decimals: 5.0 gives "5". Others round to two places and trailing
        // zeros are trimmed: 3.5 gives "3.50", then "3.5".
        return if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            String.format(java.util.Locale.getDefault(), "%.2f", value).trimEnd('0').trimEnd('.')
        }
    }

    private fun renderVipInfo(vipLevel: Int, expiredAt: Long, sourceType: Int = ApiStorage.userSourceType) {
        val title = when (vipLevel) {
            1 -> "VIP 高级会员"
            2 -> "SVIP 超级会员"
            else -> "普通会员"
        }
        binding.tvVipTitle.text = title
        binding.tvVipRemainingLabel.text = if (vipLevel == 2 && sourceType == 2) "剩余体验时间：" else "剩余时间："
        binding.tvVipRemaining.text = formatRemainingTime(expiredAt)
        binding.tvVipExpireDate.text = formatDate(expiredAt)
    }

    private fun bindCachedNodeInfo() {
        binding.tvServerName.text = ApiStorage.nodeName.orEmpty().ifBlank { "请选择节点" }
        binding.tvServerDelay.text = formatDelay(ApiStorage.nodeDelay, isRunningUi)
        loadFlag(ApiStorage.nodeFlagUrl)
        renderVipInfo(ApiStorage.userVipLevel, ApiStorage.userExpiredAt, ApiStorage.userSourceType)
    }

    private fun refreshDefaultNode() {
        defaultNodeJob?.cancel()
        defaultNodeJob = viewLifecycleOwner.lifecycleScope.launch {
            // Read before switching threads, so the request uses the node selected at launch.
            val requestNodeId = ApiStorage.nodeId
            val res = withContext(Dispatchers.IO) {
                fetchDefaultNode(requestNodeId)
            }

            // A null or non-object payload leaves the cached node untouched.
            val data = res.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return@launch
            val id = data.get("id")?.takeIf { !it.isJsonNull }?.asInt
            val name = data.get("name")?.takeIf { !it.isJsonNull }?.asString
            val flagUrl = data.get("flag_url")?.takeIf { !it.isJsonNull }?.asString
            val delay = data.get("delay")?.takeIf { !it.isJsonNull }?.asInt
            val free = data.get("free")?.takeIf { !it.isJsonNull }?.asInt
            // Only a present id commits. The other fields may still be null and overwrite the
            // cache with null.
            if (id == null) return@launch

            ApiStorage.nodeId = id
            ApiStorage.nodeName = name
            ApiStorage.nodeFlagUrl = flagUrl
            ApiStorage.nodeDelay = delay
            ApiStorage.nodeFree = free

            if (_binding != null) {
                bindCachedNodeInfo()
            }
        }
    }

    private fun preloadFirstLaunchData() {
        if (ApiStorage.isFirstLaunchPreloadDone) return
        // Set before the launch, so later calls never start a second preload, even if this one
        // fails.
        ApiStorage.isFirstLaunchPreloadDone = true

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runFirstLaunchPreload()
        }
    }

    private fun applyLargeScreenVerticalOffset() {
        // Posted so the heights and bottoms are measured after layout, not read as 0.
        binding.homeContent.post {
            if (_binding == null) return@post

            // Spreads spare vertical space below the VIP card across the cards on tall screens
            val density = resources.displayMetrics.density
            // Example at density 2, content height 1600 and VIP card bottom 1000: 1600 - 1000 -
            // 208 = 392, capped to 240. The server card then moves 84 capped to 56, and the status
            // row and disconnect icon move 56 - 20 = 36.
            val availableSpace = (binding.homeContent.height - binding.vipCard.bottom - 104f * density)
                .coerceIn(0f, 120f * density)
            val vipOffset = (0.35f * availableSpace).coerceIn(0f, 28f * density)
            val serverOffset = (vipOffset - 10f * density).coerceAtLeast(0f)

            binding.ivDisconnect.translationY = serverOffset
            binding.networkStatusRow.translationY = serverOffset
            binding.serverCard.translationY = vipOffset
            binding.vipCard.translationY = availableSpace
        }
    }

    private fun syncServiceStateOnVisible() {
        // Order matters: a confirmed running service wins, then an in-progress connect, then a
        // fresh start marker. Only after those is the service queried.
        serviceStateSyncJob?.cancel()

        if (V2RayServiceManager.isRunning) {
            ApiStorage.clearVpnStarting()
            applyRunningState(true)
            return
        }

        if (isConnectingUi) return

        if (ApiStorage.isVpnStartingFresh()) {
            beginExternalConnectWait()
            return
        }

        serviceStateSyncJob = viewLifecycleOwner.lifecycleScope.launch {
            // Waits up to 500 ms and falls back to the cached flag when the query gives no answer.
            val isRunning = queryRunningState(500L) ?: V2RayServiceManager.isRunning
            // Rechecked after suspending, because the view may be gone or a connect may have
            // begun.
            if (_binding == null || isConnectingUi) return@launch
            if (isRunning) {
                ApiStorage.clearVpnStarting()
                applyRunningState(true)
            } else {
                ApiStorage.clearVpnStarting()
                applyRunningState(false)
            }
        }

    }

    private fun setupTestViewModel() {
        mainViewModel.startListenBroadcast()
        mainViewModel.initAssets(requireActivity().assets)

        mainViewModel.updateTestResultAction.observe(viewLifecycleOwner) { result ->
            val dialog = checkDialog
            if (dialog != null && dialog.isShowing && !result.isNullOrBlank()) {
                // A handle of 0 means no cellular network is selected, so Wi-Fi is used.
                val currentNetwork = if (CellularFallback.selectedHandle != 0L) {
                    CellularFallback.resolveCellular(requireContext(), CellularFallback.selectedHandle)
                } else {
                    CellularFallback.wifi(requireContext())
                }
                // Discard results measured on a network other than the one the test started on
                if (CellularFallback.selectedHandle != connectionTestMobileHandle ||
                    currentNetwork?.networkHandle != connectionTestNetworkHandle
                ) {
                    pbReal?.visibility = View.GONE
                    tvRealResult?.text = "网络已变化，请重新检测"
                    return@observe
                }
                pbReal?.visibility = View.GONE
                tvRealResult?.text = result
                if (isConnectionTestFailure(result)) {
                    reportUserEventLog("连接检测失败", "真实连接:" + result)
                }
            }
        }
    }

}
