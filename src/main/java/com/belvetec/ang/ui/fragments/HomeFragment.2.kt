package com.belvetec.ang.ui.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonParser
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.NodeConnectDiagnostics
import com.belvetec.ang.ui.QuestionActivity
import com.belvetec.ang.ui.hj.NodeListActivity
import com.belvetec.ang.util.MyContextWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    private enum class VpnPermissionAction {
        NONE,
        CONNECT_NODE
    }

    private var _binding: FragmentHomeBinding? = null
    private var androidUpdateClosedThisHomeVisit = false
    private var isConnectingUi = false
    private var isDisconnectingUi = false
    private var isRunningUi = false
    private var isToggleInFlight = false
    private val skippedClaimableCouponKeys = mutableSetOf<String>()

    private var pendingVpnPermissionAction: VpnPermissionAction = VpnPermissionAction.NONE
    private var promoBannerJob: Job? = null
    private var promoBannerAdapter: PromoBannerAdapter? = null
    private var vpnPermissionWaitJob: Job? = null
    private var vpnPermissionRequestedAt: Long = 0L
    private val promoBannerBitmapCache: MutableMap<String, Bitmap> = mutableMapOf()
    private val promoBannerPageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            // 用户手动拖拽时暂停自动切换，手势结束后继续。
            when (state) {
                ViewPager2.SCROLL_STATE_DRAGGING -> promoBannerJob?.cancel()
                ViewPager2.SCROLL_STATE_IDLE -> startPromoBannerAutoScroll(promoBannerAdapter?.realItemCount() ?: 0)
            }
        }
    }

    private fun recoverVpnPermissionWait() {
        // Cancel any earlier wait so repeated resumes never stack two incomplete-permission
        // prompts.
        vpnPermissionWaitJob?.cancel()
        if (pendingVpnPermissionAction == VpnPermissionAction.NONE) return
        vpnPermissionWaitJob = viewLifecycleOwner.lifecycleScope.launch {
            val elapsed = SystemClock.elapsedRealtime() - vpnPermissionRequestedAt
            // Only wait out the remainder of the 30 s window, e.g. a request 12 s ago waits 18 s
            // more; a negative or already-longer elapsed time skips the delay.
            if (elapsed in 0 until VPN_PERMISSION_MIN_RECOVERY_DELAY_MS) delay(VPN_PERMISSION_MIN_RECOVERY_DELAY_MS - elapsed)
            // State may have changed during the delay, so report only if the view still exists,
            // the action is still pending and the fragment is resumed.
            if (_binding == null || pendingVpnPermissionAction == VpnPermissionAction.NONE || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            reportUserEventLog("VPN授权", "callback_not_completed")
            showVpnPermissionIncomplete()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        MyContextWrapper.lockTextScaleToDefault(binding.root)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the top padding follows the status bar inset; the other sides keep their layout
        // values.
        ViewCompat.setOnApplyWindowInsetsListener(binding.homeContent) { v, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, statusTop, v.paddingRight, v.paddingBottom)
            insets
        }
        binding.nodeEntryArea.setOnClickListener {
            startActivity(Intent(requireContext(), NodeListActivity::class.java))
        }
        binding.tvServerDelay.setOnClickListener { startConnectionTestFromHome() }
        binding.promoBanner.setOnClickListener { openBuyTab() }
        binding.promoBannerPager.setOnClickListener { openBuyTab() }
        binding.ivDisconnect.setOnClickListener {
            // Ignores taps while a connect started here is still in flight.
            if (isRunningUi) disconnectNow() else if (isToggleInFlight) Unit else {
                isToggleInFlight = true
                connectFromHome()
            }
        }
        binding.btnCancelConnection.setOnClickListener { if (isConnectingUi && !isDisconnectingUi) cancelConnectingState() }
        binding.serverTab.setOnClickListener { showRoutingModeDialog() }
        binding.tvSmartMode.setOnClickListener { showRoutingModeDialog() }
        binding.tvGlobalMode.setOnClickListener { showRoutingModeDialog() }
        binding.btnRenewVip.setOnClickListener { openBuyTab() }
        binding.actionQuestion.setOnClickListener { startActivity(QuestionActivity.createIntent(requireContext(), 0)) }
        binding.actionCustomer.setOnClickListener { openCustomerPage() }

        restoreRoutingTab()
        bindCachedNodeInfo()
        refreshDefaultNode()
        applyLargeScreenVerticalOffset()

        loadPromoBanner()
        setupTestViewModel()
        applyRunningState(V2RayServiceManager.isRunning())
        refreshUserInfo()
        fetchClaimableCoupon()
        preloadFirstLaunchData()
    }

    override fun onResume() {
        super.onResume()
        recoverVpnPermissionWait()
        registerServiceStateReceiverIfNeeded()
        NodeConnectDiagnostics.flushPending()
        bindCachedNodeInfo()
        syncServiceStateOnVisible()
        resumePromoBanner()
        // 首页恢复可见时重新拉一次待领取优惠券。
        if (!isHidden) {
            // These flags are per home visit and reset each time the page becomes visible.
            androidUpdateClosedThisHomeVisit = false
            skippedClaimableCouponKeys.clear()
            fetchClaimableCoupon()
            showNextHomeDialog()
        }
    }

    override fun onPause() {
        pausePromoBanner()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Show and hide do not trigger onResume, so visibility refresh is repeated here.
        if (hidden) {
            pausePromoBanner()
        } else if (!hidden && view != null) {
            androidUpdateClosedThisHomeVisit = false
            skippedClaimableCouponKeys.clear()
            refreshUserInfo()
            fetchClaimableCoupon()
            bindCachedNodeInfo()
            syncServiceStateOnVisible()
            resumePromoBanner()
        }
    }

    private fun loadPromoBanner() {
        pausePromoBanner()
        val bannerUrls = parsePromoBannerUrls(ApiStorage.getRechargeBanners())
            .ifEmpty { listOf("") }
        val adapter = PromoBannerAdapter(bannerUrls, viewLifecycleOwner.lifecycleScope, promoBannerBitmapCache) { url -> fetchBitmap(url) }
        promoBannerAdapter = adapter
        binding.promoBannerPager.adapter = adapter
        binding.promoBannerPager.offscreenPageLimit = 1
        // Unregister first because this method can run again from resumePromoBanner, and the
        // callback must not be registered twice.
        binding.promoBannerPager.unregisterOnPageChangeCallback(promoBannerPageCallback)
        binding.promoBannerPager.registerOnPageChangeCallback(promoBannerPageCallback)
        if (bannerUrls.size <= 1) return

        val initialPosition = adapter.initialPosition()
        binding.promoBannerPager.setCurrentItem(initialPosition, false)
        startPromoBannerAutoScroll(bannerUrls.size)
    }

    private fun pausePromoBanner() {
        promoBannerJob?.cancel()
        promoBannerJob = null
    }

    private fun resumePromoBanner() {
        val adapter = promoBannerAdapter ?: run {
            if (_binding != null) loadPromoBanner()
            return
        }
        val realCount = adapter.realItemCount()
        if (realCount <= 1 || _binding == null) return
        // Map the virtual position back to a real banner index, e.g. realCount 3 and currentItem 7
        // give index 1, so the same banner stays visible after the jump.
        val currentRealIndex = binding.promoBannerPager.currentItem % realCount
        val target = adapter.initialPosition() + currentRealIndex
        if (binding.promoBannerPager.currentItem != target) {
            binding.promoBannerPager.setCurrentItem(target, false)
        }
        startPromoBannerAutoScroll(realCount)
    }

    private fun startPromoBannerAutoScroll(realCount: Int) {
        if (realCount <= 1 || !isResumed || isHidden) return
        // A running loop is reused so two loops never advance the pager at once.
        if (promoBannerJob?.isActive == true) return
        promoBannerJob = viewLifecycleOwner.lifecycleScope.launch {
            // Ends only when the view is destroyed or the job is cancelled; realCount is fixed at
            // launch.
            while (_binding != null && realCount > 1) {
                delay(4_000)
                // Rechecked on every tick because the fragment can be paused, hidden or destroyed
                // while delay runs.
                if (isResumed && !isHidden && _binding != null && binding.promoBannerPager.adapter?.itemCount ?: 0 > 1) {
                    binding.promoBannerPager.setCurrentItemWithDuration(binding.promoBannerPager.currentItem + 1, 800)
                }
            }
        }
    }

    private fun parsePromoBannerUrls(rawValue: String?): List<String> {
        if (rawValue.isNullOrBlank()) return emptyList()
        // Malformed JSON or a non-array value yields no banners instead of throwing.
        return runCatching {
            val jsonArray = JsonParser.parseString(rawValue).asJsonArray
            jsonArray.mapNotNull { element ->
                if (element.isJsonNull) null else element.asString?.trim()
            }.filter { it.isNotBlank() }
        }.getOrElse {
            emptyList()
        }
    }

    private companion object {
        private const val VPN_PERMISSION_MIN_RECOVERY_DELAY_MS = 30_000L
    }
}
