/*
 * Runs the home screen of a proxy client: the connect toggle, node and VIP cards, a looping promo
 * banner, a connection test with a mobile-data fallback offer, and a queue of home dialogs. A
 * connect passes through VPN consent, the connectNode API, decryption and validation of the node
 * payload, a single-profile write into MMKV and a service restart, whose state broadcasts then
 * settle the UI. Coroutines and dialogs capture shared flags and counters such as
 * connectAttemptId, cellularEpoch and connectionTestGeneration, and drop their result once the
 * value has moved on. View access is guarded by _binding because jobs outlive the view.
 */
package com.belvetec.ang.ui.fragments

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonObject
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.ui.CellularProgressDialog
import com.belvetec.ang.ui.widget.CouponRewardDialog
import com.belvetec.ang.ui.widget.HomeGuideOverlayView
import com.belvetec.ang.viewmodel.MainViewModel
import java.security.MessageDigest
import kotlinx.coroutines.Job
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.Network
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.AppConfig
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.ApiClient
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.CellularFallback
import com.belvetec.ang.network.NodeConnectDiagnostics
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.QuestionActivity
import com.belvetec.ang.ui.hj.NodeListActivity
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.MyContextWrapper
import com.belvetec.ang.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    /**
     * Marks a connect that is waiting on the system VPN consent screen. While it is CONNECT_NODE,
     * connectFromHome returns at once, and onSaveInstanceState persists it so the result can still
     * be matched after recreation.
     */
    private enum class VpnPermissionAction {
        NONE,
        CONNECT_NODE
    }

    /**
     * Owned by the view lifecycle: set in onCreateView and nulled only after super.onDestroyView.
     * Coroutines, broadcast receivers and dialog callbacks can run after that point, so they test
     * this field instead of using binding, which throws on null.
     */
    internal var _binding: FragmentHomeBinding? = null

    /**
     * True from showConnectingState until finishConnectAttempt, applyRunningState or a failure
     * handler ends the attempt. While it is true a stop broadcast does not reset the UI and the
     * cancel button may appear.
     */
    private var isConnectingUi = false
    internal var isDisconnectingUi = false
    /**
     * Drives the toggle: true means a tap disconnects. showConnectingState already sets it, so
     * tapping during a connect goes to disconnectNow, which cancels the attempt rather than
     * stopping a running service.
     */
    internal var isRunningUi = false
    /**
     * Set by each click path before connectFromHome and released by every path that ends or aborts
     * the attempt; a path that returned without releasing it would leave the toggle ignoring taps
     * until onDestroyView resets it.
     */
    internal var isToggleInFlight = false  // 防止重复点击守卫
    private var connectRequestJob: Job? = null
    private var connectTimeoutJob: Job? = null
    /**
     * Increments once per service start in beginConnectAttempt. Timeout jobs, connection tests and
     * failure handlers capture the value and ignore their work when it has changed, e.g. a timeout
     * armed for attempt 4 does nothing once attempt 5 exists.
     */
    internal var connectAttemptId = 0
    /**
     * Holds connectAttemptId when that attempt failed or was cancelled, 0 otherwise;
     * isCurrentConnectAttemptFaulted compares the two. beginConnectAttempt and
     * finishConnectAttempt reset it, so a fault never carries into the next attempt.
     */
    private var faultedConnectAttemptId = 0
    private var vpnPermissionDialog: AlertDialog? = null
    private var pendingVpnPermissionAction = VpnPermissionAction.NONE
    private var vpnPermissionWaitJob: Job? = null
    /**
     * elapsedRealtime at the consent launch, used by recoverVpnPermissionWait to measure how long
     * the system screen has been up; it survives recreation through the saved state.
     */
    private var vpnPermissionRequestedAt = 0L
    /**
     * Owner and node are snapshots taken when consent was requested; the result handler aborts the
     * connect if either differs when the user returns.
     */
    private var vpnPermissionOwner = ""
    private var vpnPermissionNode = 0
    internal var tvTcpResult: TextView? = null
    private var tvRealResult: TextView? = null
    internal var pbTcp: ProgressBar? = null
    private var pbReal: ProgressBar? = null
    internal val logTag = "HomeFragment"
    private var userInfoJob: Job? = null
    private val mainViewModel: MainViewModel by viewModels()
    private var defaultNodeJob: Job? = null
    private var flagJob: Job? = null
    /**
     * URL whose flag is loading or on screen. loadFlag skips a bind with the same URL and clears
     * this on a failed load, so the next bind tries again.
     */
    private var lastFlagUrlLoaded: String? = null
    private var serviceStateSyncJob: Job? = null
    /**
     * Keeps register and unregister paired: onResume registers at most once per view,
     * onDestroyView unregisters and clears it.
     */
    private var serviceStateReceiverRegistered = false
    internal var checkDialog: Dialog? = null
    private var wifiCheckJob: Job? = null
    private var promoBannerAdapter: PromoBannerAdapter? = null
    private var promoBannerJob: Job? = null
    // Bitmap 解码缓存
    private val promoBannerBitmapCache = mutableMapOf<String, Bitmap>()
    /**
     * Bumped when the service state receiver gets key 31. Cellular prompts, fallback switches and
     * TCP probes capture it, and offers are limited to one per value through cellularOfferAttempt.
     */
    internal var cellularEpoch = 0
    private var cellularPrompt: Dialog? = null
    private var cellularProgress: CellularProgressDialog? = null
    private var cellularFallbackJob: Job? = null
    internal var networkUiStatus = NetworkUiStatus.NONE
    /**
     * The cellularEpoch in which the mobile fallback was last offered, or -1. offerMobileFallback
     * refuses a second offer in the same epoch; dismissing the prompt resets it only if the epoch
     * has not moved.
     */
    internal var cellularOfferAttempt = -1
    private var cellularCheckedAttempt = -1
    /**
     * Raised when a test starts and when the check dialog is dismissed; test coroutines compare
     * their captured value and drop results from a closed or replaced dialog.
     */
    internal var connectionTestGeneration = 0
    /**
     * Identify one connect attempt in diagnostics: connectFromHome sets a new id and start time,
     * and reportConnectionFailure fills them in if a failure arrives without one.
     */
    private var diagnosticAttemptId = ""
    private var diagnosticStartedAt = 0L
    internal var diagnosticNodeType: String? = null
    private var disconnectLoadingJob: Job? = null
    private var connectionTestJob: Job? = null
    private var connectionTestWaitJob: Job? = null
    /**
     * Network handles the current test started on; the real-ping observer compares them with the
     * network in use when the result arrives.
     */
    private var connectionTestNetworkHandle: Long? = null
    private var connectionTestMobileHandle = 0L
    /**
     * Coupons waiting for a dialog, head first; maybeShowClaimableCoupon never queues two with the
     * same key.
     */
    private val pendingClaimableCoupons = mutableListOf<JsonObject>()
    private var claimableCouponJob: Job? = null
    private var rewardNoticeShowing = false
    internal var claimingCoupon = false
    internal var claimingRewardNoticeCoupon = false
    internal var activeCouponDialog: CouponRewardDialog? = null
    /**
     * Key of the coupon that last got the SVIP trial notice, so the notice is not repeated for
     * that coupon and claimHomeCoupon can tell a claim came through that path.
     */
    private var rewardNoticeClaimKey: String? = null
    /**
     * Keys the user closed without claiming; cleared each time home becomes visible, so those
     * coupons are offered again on the next visit. Claimed keys are never cleared while the
     * fragment lives.
     */
    internal val skippedClaimableCouponKeys = mutableSetOf<String>()
    internal val claimedClaimableCouponKeys = mutableSetOf<String>()
    private var updateNoticeShowing = false
    /**
     * Copied from the latest user info so showNextHomeDialog can show the update notice whenever
     * the dialog slot frees up.
     */
    private var pendingAndroidUpdate: String? = null
    private var pendingAndroidVersion: Int? = null
    private var pendingAndroidNote: String? = null
    /**
     * Set when the update dialog is dismissed by any means and cleared when home becomes visible
     * again, limiting the notice to once per visit.
     */
    private var androidUpdateClosedThisHomeVisit = false
    private var activeToast: Toast? = null
    private var homeGuideOverlay: HomeGuideOverlayView? = null
    private var homeGuideShowing = false

    /**
     * Throws once the view is gone; only use after _binding is known to be non-null.
     */
    private val binding get() = _binding!!

    /**
     * Handles the consent screen's result. The pending action is read and cleared first and the
     * recovery wait cancelled, so a late duplicate result does nothing. Registered as a field
     * initializer because registerForActivityResult must be called before the fragment is created.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val action = pendingVpnPermissionAction
        pendingVpnPermissionAction = VpnPermissionAction.NONE
        vpnPermissionWaitJob?.cancel()
        if (action == VpnPermissionAction.NONE || _binding == null) return@registerForActivityResult
        // The account hash or node changed while the consent screen was up; connecting would use
        // the wrong identity, so the attempt ends.
        if (vpnPermissionOwner != permissionOwner() || vpnPermissionNode != ApiStorage.getNodeId()) {
            finishConnectAttempt()
            applyRunningState(false)
            showBottomToast("账号或节点已变更，请重新连接")
            return@registerForActivityResult
        }
        // The result code is not trusted: prepare returning null is what proves consent exists,
        // and a throwing prepare counts as not prepared.
        val prepareResult = runCatching { VpnService.prepare(requireContext()) == null }
        val prepared = prepareResult.getOrDefault(false)
        reportUserEventLog(
            "VPN授权",
            "result=${result.resultCode};prepared=$prepared;check_failed=${prepareResult.isFailure}"
        )
        if (prepared) connectFromHomeInternal() else showVpnPermissionIncomplete()
    }

    /**
     * Builds a one-line failure reason from up to three links of the cause chain, each as
     * SimpleName:message with whitespace collapsed, '|' turned into '/', and the message cut to
     * 700 chars. The joined text is cut to 1600 before the prefix is added. Example:
     * IllegalStateException with message "no tun" on two lines, caused by an IOException without
     * message, gives service_start_exception_IllegalStateException:no tun <- IOException.
     */
    internal fun serviceStartExceptionReason(error: Throwable): String {
        return "service_start_exception_" + generateSequence(error) { it.cause }
            .take(3)
            .joinToString(" <- ") { cause ->
                val message = cause.message
                    ?.replace(Regex("\\s+"), " ")
                    ?.replace("|", "/")
                    ?.take(700)
                if (!message.isNullOrBlank()) {
                    "${cause.javaClass.simpleName}:$message"
                } else {
                    cause.javaClass.simpleName
                }
            }
            .take(1600)
    }

    /**
     * Restores a consent request that was pending when the fragment was saved, so the returning
     * result or the recovery wait can still act on it. elapsedRealtime keeps counting across
     * process restarts, so the stored time stays comparable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState?.getBoolean("vpn_permission_pending", false) == true) {
            pendingVpnPermissionAction = VpnPermissionAction.CONNECT_NODE
            vpnPermissionRequestedAt = savedInstanceState.getLong("vpn_permission_requested_at", 0L)
            vpnPermissionOwner = savedInstanceState.getString("vpn_permission_owner").orEmpty()
            vpnPermissionNode = savedInstanceState.getInt("vpn_permission_node", 0)
        }
    }

    /**
     * Saves only the hashed owner, never the token itself, along with the node id and request
     * time.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("vpn_permission_pending", pendingVpnPermissionAction == VpnPermissionAction.CONNECT_NODE)
        outState.putLong("vpn_permission_requested_at", vpnPermissionRequestedAt)
        outState.putString("vpn_permission_owner", vpnPermissionOwner)
        outState.putInt("vpn_permission_node", vpnPermissionNode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Resets the connect UI to idle and shows a dialog with retry and settings actions. Retry
     * follows the toggle's rules: it does nothing without a view or while another toggle is in
     * flight, and sets isToggleInFlight before connecting. Any earlier instance of this dialog is
     * dismissed first, so only one is shown.
     */
    private fun showVpnPermissionIncomplete() {
        pendingVpnPermissionAction = VpnPermissionAction.NONE
        vpnPermissionWaitJob?.cancel()
        isToggleInFlight = false
        isConnectingUi = false
        showConnectionLoading(false)
        applyRunningState(false)
        vpnPermissionDialog?.dismiss()
        vpnPermissionDialog = AlertDialog.Builder(requireContext())
            .setTitle("VPN 授权未完成")
            .setMessage("请重新申请，并在系统的网络连接请求中选择确定。如果没有出现请求，请检查系统 VPN 设置中是否有其他始终开启的 VPN，或设备管理限制。")
            .setPositiveButton("重新申请") { _, _ ->
                if (_binding != null && !isToggleInFlight) {
                    isToggleInFlight = true
                    connectFromHome()
                }
            }
            .setNeutralButton("VPN 设置") { _, _ ->
                runCatching { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
                    .onFailure { showBottomToast("请在系统设置中搜索 VPN") }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Lower-case hex SHA-256 of the stored token, 64 chars; compared before and after consent to
     * detect an account switch.
     */
    private fun permissionOwner(): String {
        val token = ApiStorage.getToken().orEmpty()
        return MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Registered in onResume and unregistered in onDestroyView, so it also fires while the
     * fragment is paused or hidden. AppConfig.MSG_STATE_RUNNING and key 31 finish the attempt as
     * connected; 31 also records the node and cancels Wi-Fi checks and cellular prompts, bumping
     * cellularEpoch so their jobs discard results. Key 32 is a start failure whose reason comes in
     * the content extra.
     */
    private val serviceStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // intent 为空时 key 为 null
            val key = intent?.getIntExtra("key", 0)
            when {
                key == AppConfig.MSG_STATE_RUNNING || key == 31 -> {
                    if (key == 31) {
                        ApiStorage.setLastConnectedNodeId(ApiStorage.getNodeId())
                        // 连接成功后取消蜂窝网络检查
                        cellularEpoch++
                        wifiCheckJob?.cancel()
                        wifiCheckJob = null
                        cellularPrompt?.dismiss()
                        cellularPrompt = null
                        cellularFallbackJob?.cancel()
                        cellularFallbackJob = null
                    }
                    faultedConnectAttemptId = 0
                    finishConnectAttempt()
                    applyRunningState(true)
                }
                key == AppConfig.MSG_STATE_NOT_RUNNING || key == AppConfig.MSG_STATE_STOP_SUCCESS -> {
                    // During a live connect the old service's stop broadcast arrives while
                    // restartV2RayLikeMain waits for it; resetting the UI then would end the
                    // attempt, so only an idle or faulted attempt is reset here.
                    if (!isConnectingUi || isCurrentConnectAttemptFaulted()) {
                        finishConnectAttempt()
                        applyRunningState(false)
                    }
                }
                // A missing content extra falls back to the generic reason, which
                // handleServiceStartFailure maps to the core_start stage.
                key == 32 -> {
                    handleServiceStartFailure(
                        reason = intent?.getStringExtra("content") ?: "service_start_failure"
                    )
                }
            }
        }
    }

    private val promoBannerPageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            val adapter = promoBannerAdapter ?: return
            // Dots are updated only when the adapter reports more than one item; the looped
            // position is reduced to a real banner index first.
            if (adapter.itemCount > 1) {
                val realPosition = getRealPromoBannerPosition(position, adapter.realItemCount())
                updatePromoBannerIndicator(realPosition, adapter.realItemCount())
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            // 用户手动拖拽时暂停自动切换，手势结束后继续。
            when (state) {
                ViewPager2.SCROLL_STATE_DRAGGING -> promoBannerJob?.cancel()
                ViewPager2.SCROLL_STATE_IDLE -> startPromoBannerAutoScroll(promoBannerAdapter?.realItemCount() ?: 0)
            }
        }
    }

    private companion object {
        const val PROMO_BANNER_INTERVAL_MS = 4000L  // 轮播间隔
        const val PROMO_BANNER_SCROLL_DURATION_MS = 800L  // 滚动时长
        const val DISCONNECT_LOADING_DELAY_MS = 500L
        const val HOME_GUIDE_LOG_TYPE = 1
        /**
         * Lives in the companion, so the skip date survives fragment recreation but not a new
         * process; compared with todayKey() to hide the update notice for the rest of that day.
         */
        var androidUpdateSkipDateInSession: String? = null
        /**
         * How long the consent screen may stay up before its result is treated as lost.
         */
        private const val VPN_PERMISSION_MIN_RECOVERY_DELAY_MS = 30_000L
        private const val HOME_IMAGE_CACHE_DIR = "home_images"
        private const val NETWORK_TIMEOUT_MS = 5000
    }

    /**
     * MMKV settings key holding the routing tab, 0 for smart and 1 for global.
     */
    private val routingTabKey: String = "home_routing_tab"
    private var activeRoutingIndex = 0

    private val secretKey: String = "YOUR_SECRET_KEY"

    private val ivKey: String = "YOUR_IV"

    /**
     * Starts or restarts the watchdog for a lost consent result; called from onResume and right
     * after launching the consent screen. Only the newest wait survives because the old job is
     * cancelled first, and the result handler cancels it too.
     */
    private fun recoverVpnPermissionWait() {
        vpnPermissionWaitJob?.cancel()
        if (pendingVpnPermissionAction == VpnPermissionAction.NONE) return
        vpnPermissionWaitJob = viewLifecycleOwner.lifecycleScope.launch {
            val elapsed = SystemClock.elapsedRealtime() - vpnPermissionRequestedAt
            // Waits out the rest of the 30 s window measured from the request: resumed 10 s after
            // the request it waits 20 s more. A negative or larger elapsed time skips the wait.
            if (elapsed in 0 until VPN_PERMISSION_MIN_RECOVERY_DELAY_MS) delay(VPN_PERMISSION_MIN_RECOVERY_DELAY_MS - elapsed)
            // Acts only if the result is still missing and the fragment is resumed; otherwise it
            // stops, and the next onResume starts a fresh wait.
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
        // Pads only the top by the status-bar inset and returns the insets unconsumed, so other
        // listeners still receive them.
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
            // Because isRunningUi is also true while connecting, a tap then disconnects or
            // cancels; only an idle tap starts a connect, guarded by isToggleInFlight.
            if (isRunningUi) disconnectNow() else if (!isToggleInFlight) {
                isToggleInFlight = true
                connectFromHome()
            }
        }
        // Only meaningful mid-connect; once a disconnect is in progress the tap is ignored.
        binding.btnCancelConnection.setOnClickListener { if (isConnectingUi && !isDisconnectingUi) cancelConnectingState() }
        binding.serverTab.setOnClickListener { showRoutingModeDialog() }
        binding.tvSmartMode.setOnClickListener { showRoutingModeDialog() }
        binding.tvGlobalMode.setOnClickListener { showRoutingModeDialog() }
        binding.btnRenewVip.setOnClickListener { openBuyTab() }
        binding.actionQuestion.setOnClickListener { startActivity(QuestionActivity.createIntent(requireContext(), 0)) }
        binding.actionCustomer.setOnClickListener { openCustomerPage() }

        // restoreRoutingTab runs first because it resets routing rulesets from the stored mode
        // before any connect can start; applyRunningState uses the local flag only as a first
        // guess, which onResume's syncServiceStateOnVisible then corrects.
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

    /**
     * Order matters: the consent watchdog and receiver come first, and registering the receiver
     * also asks the service for its state. The dialog queue only runs when visible, since a
     * fragment hidden with hide() still gets onResume.
     */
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
            // A new home visit: the update notice may show again and coupons closed earlier are
            // offered again.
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

    /**
     * hide and show do not pause or resume the fragment, so the banner is paused here and the
     * visible path repeats onResume's refreshes plus a user-info reload.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            pausePromoBanner()
        } else if (view != null) {
            androidUpdateClosedThisHomeVisit = false
            skippedClaimableCouponKeys.clear()
            refreshUserInfo()
            fetchClaimableCoupon()
            bindCachedNodeInfo()
            syncServiceStateOnVisible()
            resumePromoBanner()
        }
    }

    /**
     * Rebuilds the banner pager from the stored JSON list of image URLs. An empty or unreadable
     * list becomes one blank entry so the pager always has a page, and with one entry nothing
     * rotates.
     */
    private fun loadPromoBanner() {
        pausePromoBanner()
        val bannerUrls = parsePromoBannerUrls(ApiStorage.getRechargeBanners())
            .ifEmpty { listOf("") }
        val adapter = PromoBannerAdapter(bannerUrls, viewLifecycleOwner.lifecycleScope, promoBannerBitmapCache) { url -> fetchBitmap(url) }
        promoBannerAdapter = adapter
        binding.promoBannerPager.adapter = adapter
        binding.promoBannerPager.offscreenPageLimit = 1
        // Unregistering first keeps a reload from stacking a second copy of the callback.
        binding.promoBannerPager.unregisterOnPageChangeCallback(promoBannerPageCallback)
        binding.promoBannerPager.registerOnPageChangeCallback(promoBannerPageCallback)
        if (bannerUrls.size <= 1) return

        val initialPosition = adapter.initialPosition()
        binding.promoBannerPager.setCurrentItem(initialPosition, false)
        startPromoBannerAutoScroll(bannerUrls.size)
    }

    /**
     * Reduces a looped pager position to a banner index, e.g. position 1003 with 3 banners gives
     * 1; a count of 0 returns 0 instead of dividing by zero.
     */
    private fun getRealPromoBannerPosition(position: Int, count: Int): Int =
        if (count <= 0) 0 else position % count

    private fun updatePromoBannerIndicator(realPosition: Int, count: Int) {
        val banner = _binding?.promoBanner ?: return
        // The dots are built on first use at the bottom of the banner, one per real banner.
        val indicator = banner.findViewWithTag<LinearLayout>("promoBannerIndicator") ?: LinearLayout(requireContext()).also {
            it.tag = "promoBannerIndicator"
            banner.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }
        // 6 dp in pixels, e.g. 18 px at density 3; each dot gets half that as side margins and a
        // full dot of bottom margin.
        val dot = (6 * resources.displayMetrics.density).toInt()
        while (indicator.childCount < count) {
            indicator.addView(View(requireContext()), LinearLayout.LayoutParams(dot, dot).apply { setMargins(dot / 2, 0, dot / 2, dot) })
        }
        // Extra dots from an earlier, longer list are removed from the end so the count matches
        // exactly.
        while (indicator.childCount > count) indicator.removeViewAt(indicator.childCount - 1)
        // Repaints every dot on each page change: white for the current banner, white at alpha
        // 0x80 for the others.
        for (i in 0 until count) {
            indicator.getChildAt(i).setBackgroundColor(if (i == realPosition) Color.WHITE else Color.parseColor("#80FFFFFF"))
        }
    }

    private fun pausePromoBanner() {
        promoBannerJob?.cancel()
        promoBannerJob = null
    }

    /**
     * Restarts rotation after pause or unhide. Without an adapter it rebuilds the pager if a view
     * exists; with one real banner or no view it stops there, otherwise it repositions the pager
     * before auto-scroll resumes.
     */
    private fun resumePromoBanner() {
        val adapter = promoBannerAdapter ?: run {
            if (_binding != null) loadPromoBanner()
            return
        }
        val realCount = adapter.realItemCount()
        if (realCount <= 1 || _binding == null) return
        val currentRealIndex = binding.promoBannerPager.currentItem % realCount
        val target = adapter.initialPosition() + currentRealIndex
        if (binding.promoBannerPager.currentItem != target) {
            binding.promoBannerPager.setCurrentItem(target, false)
        }
        startPromoBannerAutoScroll(realCount)
    }

    /**
     * Keeps rotation off unless there are at least two banners and the fragment is resumed and
     * visible, and never starts a second loop while one is active. The job belongs to the view
     * lifecycle, so it ends with the view even if pausePromoBanner is not called.
     */
    private fun startPromoBannerAutoScroll(realCount: Int) {
        if (realCount <= 1 || !isResumed || isHidden) return
        if (promoBannerJob?.isActive == true) return
        promoBannerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (_binding != null && realCount > 1) {
                delay(PROMO_BANNER_INTERVAL_MS)
                // Rechecked on every tick because the fragment can be hidden or paused while the
                // job sleeps; the pager advances one page per 4 s tick with an 800 ms scroll.
                if (isResumed && !isHidden && _binding != null && binding.promoBannerPager.adapter?.itemCount ?: 0 > 1) {
                    binding.promoBannerPager.setCurrentItemWithDuration(binding.promoBannerPager.currentItem + 1, PROMO_BANNER_SCROLL_DURATION_MS)
                }
            }
        }
    }

    /**
     * Reads a JSON array of strings, trimming each and dropping nulls and blanks: [" a.png ",
     * null, ""] gives [a.png]. Non-array JSON, malformed text or an object or array entry makes
     * the whole result empty.
     */
    private fun parsePromoBannerUrls(rawValue: String?): List<String> {
        if (rawValue.isNullOrBlank()) return emptyList()
        return runCatching {
            val jsonArray = JsonParser.parseString(rawValue).asJsonArray
            jsonArray.mapNotNull { element ->
                if (element.isJsonNull) null else element.asString?.trim()
            }.filter { it.isNotBlank() }
        }.getOrElse {
            emptyList()
        }
    }

    /**
     * Fetches the profile and writes every field to ApiStorage even if the view is gone, then
     * redraws the VIP card and retries the dialog queue. A newer call cancels the previous job, so
     * only the latest response is stored.
     */
    fun refreshUserInfo() {
        userInfoJob?.cancel()
        userInfoJob = viewLifecycleOwner.lifecycleScope.launch {
            // 执行网络请求
            val response = withContext(Dispatchers.IO) {
                ApiService.userInfo()
            }

            // 解析数据
            val json = response.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return@launch

            // --- 1. 提取数据 ---
            val email = json.get("email")?.takeUnless { it.isJsonNull }?.asString
            // Accepts a JSON number or a numeric string; anything else leaves the balance null.
            val balance = json.get("balance")?.takeUnless { it.isJsonNull }?.let {
                runCatching { it.asDouble }.getOrNull() ?: runCatching { it.asString.toDouble() }.getOrNull()
            }
            val totalTeam = json.get("total_team")?.takeUnless { it.isJsonNull }?.asInt
            val couponCount = extractCouponCount(json)
            // Absent or null fields store defaults (level 0, expiry 0, source type 1), overwriting
            // any earlier stored value rather than keeping it.
            val vipLevel = json.get("vip_level")?.takeUnless { it.isJsonNull }?.asInt ?: 0
            val expiredAt = json.get("expired_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
            val sourceType = json.get("source_type")?.takeUnless { it.isJsonNull }?.asInt ?: 1
            val paidVipLevel = json.get("paid_vip_level")?.takeUnless { it.isJsonNull }?.asInt ?: 0
            val paidExpiredAt = json.get("paid_expired_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
            val trialVipLevel = json.get("trial_vip_level")?.takeUnless { it.isJsonNull }?.asInt ?: 0
            val trialExpiredAt = json.get("trial_expired_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
            val identity = json.get("identity")?.takeUnless { it.isJsonNull }?.asInt
            val inviteCode = json.get("invite_code")?.takeUnless { it.isJsonNull }?.asString
            // The version accepts a numeric string and stays null when absent; the update URL and
            // note become empty strings when absent.
            val androidVersion = json.readIntOrNull("android_version")
            val androidUpdate = json.readString("android_update")
            val androidNote = json.readString("android_note")

            // --- 2. 在这里保存数据 ---
            ApiStorage.userEmail = email
            ApiStorage.userBalance = balance
            ApiStorage.userTotalTeam = totalTeam
            ApiStorage.userCouponCount = couponCount
            ApiStorage.userVipLevel = vipLevel
            ApiStorage.userExpiredAt = expiredAt
            ApiStorage.userSourceType = sourceType
            ApiStorage.userPaidVipLevel = paidVipLevel
            ApiStorage.userPaidExpiredAt = paidExpiredAt
            ApiStorage.userTrialVipLevel = trialVipLevel
            ApiStorage.userTrialExpiredAt = trialExpiredAt
            ApiStorage.userIdentity = identity
            ApiStorage.userInviteCode = inviteCode
            ApiStorage.androidVersion = androidVersion
            ApiStorage.androidUpdate = androidUpdate
            ApiStorage.androidNote = androidNote
            pendingAndroidVersion = androidVersion
            pendingAndroidUpdate = androidUpdate
            pendingAndroidNote = androidNote

            // --- 3. 更新 UI ---
            // 检查 _binding 是否还存在，防止页面销毁后崩溃
            if (_binding != null) {
                renderVipInfo(vipLevel, expiredAt, sourceType)
                // 绑定节点固定信息
                bindCachedNodeInfo()
                showNextHomeDialog()
            }
        }
    }

    /**
     * Skips while a claim is in flight or any blocking dialog is up, since a newly queued coupon
     * could not show anyway; onHomeDialogSlotAvailable fetches again once the slot frees.
     * Responses other than code 200 are ignored.
     */
    private fun fetchClaimableCoupon() {
        if (_binding == null || !isAdded || isHidden || claimingCoupon || hasBlockingHomeDialog()) return
        claimableCouponJob?.cancel()
        claimableCouponJob = viewLifecycleOwner.lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                ApiService.claimableCoupon()
            }
            if (response.code != 200) return@launch
            maybeShowClaimableCoupon(response.data)
        }
    }

    /**
     * Accepts null, a single object or an array; non-object entries are dropped. A coupon is
     * queued unless its key is blank, was closed this visit, was claimed, or is already queued, so
     * repeated fetches do not duplicate dialogs.
     */
    private fun maybeShowClaimableCoupon(element: JsonElement?) {
        if (_binding == null || !isAdded || claimingCoupon) return
        val coupons = when {
            element == null || element.isJsonNull -> emptyList()
            element.isJsonArray -> element.asJsonArray.mapNotNull { item ->
                item?.takeIf { it.isJsonObject }?.asJsonObject
            }
            element.isJsonObject -> listOf(element.asJsonObject)
            else -> emptyList()
        }
        coupons.forEach { coupon ->
            val key = buildClaimableCouponKey(coupon)
            if (key.isBlank()) return@forEach
            if (key in skippedClaimableCouponKeys || key in claimedClaimableCouponKeys) return@forEach
            if (pendingClaimableCoupons.any { buildClaimableCouponKey(it) == key }) return@forEach
            pendingClaimableCoupons.add(coupon)
        }
        showNextHomeDialog()
    }

    /**
     * Called whenever a home dialog closes. It first tries to show the next queued dialog and only
     * fetches more coupons when nothing is showing and the queue is empty.
     */
    fun onHomeDialogSlotAvailable() {
        if (_binding == null || !isAdded || isHidden) return
        showNextHomeDialog()
        if (!hasBlockingHomeDialog() && pendingClaimableCoupons.isEmpty()) {
            fetchClaimableCoupon()
        }
    }

    /**
     * Picks at most one dialog, in priority order: the first-run guide, nothing while another
     * blocking dialog shows, the update notice, then the head of the coupon queue. A head coupon
     * with reward_vip_level 2 and positive reward_days first gets the SVIP trial notice, skipped
     * when this key is the one that last had it, and the notice's confirm opens its coupon dialog.
     */
    private fun showNextHomeDialog() {
        if (_binding == null || !isAdded || isHidden) return
        if (claimingCoupon) return
        if (showHomeGuideIfNeeded()) return
        if (hasBlockingHomeDialog()) return
        if (showAndroidUpdateNoticeIfNeeded(pendingAndroidVersion, pendingAndroidUpdate, pendingAndroidNote)) return
        val coupon = pendingClaimableCoupons.firstOrNull() ?: return
        val key = buildClaimableCouponKey(coupon)
        // A keyless head is dropped and the call ends; the next entry waits for the following
        // call.
        if (key.isBlank()) {
            pendingClaimableCoupons.removeAt(0)
            return
        }
        val rewardVipLevel = coupon.readInt("reward_vip_level")
        val rewardDays = coupon.readInt("reward_days")
        if (rewardVipLevel == 2 && rewardDays > 0 && rewardNoticeClaimKey != key) {
            rewardNoticeClaimKey = key
            showTrialRewardNotice(rewardDays) {
                showClaimableCouponDialog(coupon)
            }
            return
        }
        showClaimableCouponDialog(coupon)
    }

    /**
     * Any one of these blocks the queue, including a system notice owned by HomeActivity, so home
     * dialogs never stack over each other.
     */
    private fun hasBlockingHomeDialog(): Boolean {
        val homeActivity = activity as? HomeActivity
        return homeGuideShowing ||
            (homeActivity?.isSystemNoticeShowing() == true) ||
            updateNoticeShowing ||
            rewardNoticeShowing ||
            (activeCouponDialog?.isShowing == true)
    }

    /**
     * 首页引导尚未展示时，在窗口的装饰视图上排队显示引导；引导正在显示或已排队时返回 true。
     */
    private fun showHomeGuideIfNeeded(): Boolean {
        // showHomeGuideOverlay sets this flag before the overlay appears, so the guide runs at
        // most once and later calls fall through to the other dialogs.
        if (ApiStorage.isHomeGuideShown) return false
        if (homeGuideShowing) return true

        // Without a decor view there is nowhere to draw the guide; returning false lets the other
        // dialogs proceed.
        val root = activity?.window?.decorView as? ViewGroup ?: return false
        // Posted so it runs after the current layout pass; showHomeGuideOverlay checks the state
        // again because several posts may queue before the first one runs.
        root.post { showHomeGuideOverlay(root) }
        return true
    }

    /** The dot-and-card guide at the brand logo; the home guide now runs showHomeGuideOverlay. */
    private fun showHomeGuideDot(root: ViewGroup) {
        root.post {
            if (ApiStorage.isHomeGuideShown || homeGuideShowing) return@post
            homeGuideShowing = true
            var overlayView: View? = null
            lateinit var showTapHintStep: () -> Unit

            fun closeGuide() {
                overlayView?.let { root.removeView(it) }
                overlayView = null
                ApiStorage.isHomeGuideShown = true
                homeGuideShowing = false
                (activity as? HomeActivity)?.onCouponDialogFinished()
            }

            showTapHintStep = {
                overlayView?.let { root.removeView(it) }
                val anchorInfo = findBrandAnchor()
                val anchorView = anchorInfo.first
                val offsetX = 0
                val offsetY = 0

                if (anchorView == null) {
                    closeGuide()
                } else {
                    val dotView = View(requireContext()).apply {
                        background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_home_guide_dot)
                        elevation = 50f
                        setOnClickListener {
                            overlayView?.let { root.removeView(it) }
                            overlayView = null
                            val card = buildGuideMessageCard(showTapHintStep)
                            overlayView = addAnchoredOverlay(root, card, anchorInfo.second, offsetX, offsetY)
                        }
                    }
                    overlayView = addAnchoredOverlay(root, dotView, anchorInfo.second, offsetX, offsetY)
                }
            }
            showTapHintStep()
        }
    }

    private fun findBrandAnchor(): Pair<View?, Rect> {
        val anchor = _binding?.ivHomeGroup?.takeIf { it.isShown } ?: return null to Rect()
        val position = IntArray(2).also { anchor.getLocationInWindow(it) }
        return anchor to Rect(position[0], position[1], position[0] + anchor.width, position[1] + anchor.height)
    }

    private fun buildGuideMessageCard(onNext: () -> Unit): View {
        return TextView(requireContext()).apply {
            text = "点击这里可以查看更多功能"
            setTextColor(Color.parseColor("#222222"))
            setBackgroundColor(Color.WHITE)
            setPadding(24, 16, 24, 16)
            elevation = 50f
            setOnClickListener { onNext() }
        }
    }

    private fun addAnchoredOverlay(root: ViewGroup, child: View, anchor: Rect, offsetX: Int, offsetY: Int): View {
        val size = (12 * resources.displayMetrics.density).toInt()
        val params = if (child is TextView) {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            FrameLayout.LayoutParams(size, size)
        }
        // Placed just below the anchor's left edge, as window coordinates.
        params.leftMargin = anchor.left + offsetX
        params.topMargin = anchor.bottom + offsetY
        root.addView(child, params)
        return child
    }

    /**
     * Re-checks everything because it runs from a post. Marking the guide shown before adding the
     * overlay means a guide cut short by leaving the screen is not shown again. The overlay fills
     * the decor view and is brought to front to cover all activity content; finishing and skipping
     * both remove it and send the same guide record, differing only in the HomeActivity callback.
     */
    private fun showHomeGuideOverlay(group: ViewGroup) {
        if (_binding == null || !isAdded || isHidden || ApiStorage.isHomeGuideShown || homeGuideShowing) return
        (activity as? HomeActivity)?.onGuideFlowStarted()
        ApiStorage.isHomeGuideShown = true
        val overlay = HomeGuideOverlayView(requireContext())
        // Steps point at the connect toggle, node entry, VIP card (with the renew button as the
        // step's extra view) and the customer-service entry, in that order.
        overlay.steps = listOf(
            HomeGuideOverlayView.Step(binding.ivDisconnect, "点击这里开启连接", null, 8f),
            HomeGuideOverlayView.Step(binding.nodeEntryArea, "点击这里可以切换节点", null, 8f),
            HomeGuideOverlayView.Step(binding.vipCard, "这里可以购买会员，解锁更多功能", binding.btnRenewVip, 8f),
            HomeGuideOverlayView.Step(binding.actionCustomer, "有问题可以联系客服寻求帮助", null, 6f)
        )
        overlay.finalButtonText = "下一步"
        overlay.onFinished = { completeHomeGuide() }
        overlay.onSkipped = { skipHomeGuide() }
        homeGuideShowing = true
        homeGuideOverlay = overlay
        group.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay.bringToFront()
    }

    /**
     * Clears the showing flag before removal so hasBlockingHomeDialog stops blocking; the reward
     * request then goes to HomeActivity.
     */
    private fun completeHomeGuide() {
        homeGuideShowing = false
        val overlay = homeGuideOverlay
        homeGuideOverlay = null
        overlay?.parent?.let { (it as? ViewGroup)?.removeView(overlay) }
        reportGuideRecord(HOME_GUIDE_LOG_TYPE)
        (activity as? HomeActivity)?.onHomeGuideRewardRequested()
    }

    private fun skipHomeGuide() {
        homeGuideShowing = false
        val overlay = homeGuideOverlay
        homeGuideOverlay = null
        overlay?.parent?.let { (it as? ViewGroup)?.removeView(overlay) }
        reportGuideRecord(HOME_GUIDE_LOG_TYPE)
        (activity as? HomeActivity)?.onHomeGuideSkipped()
    }

    /**
     * Fire-and-forget: failures are swallowed, and the job is tied to the view lifecycle, so it is
     * cancelled if the view goes away first.
     */
    private fun reportGuideRecord(logType: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                ApiService.guideRecord(logType)
            }
        }
    }

    /**
     * Shows one coupon at a time. The coupon leaves the queue here, by the cheap head check or
     * else by removing every entry with its key. Closing without claiming records the key as
     * skipped for this visit, unless a claim is running or it was already claimed, and then frees
     * the slot.
     */
    private fun showClaimableCouponDialog(coupon: JsonObject) {
        if (_binding == null || !isAdded) return
        if (activeCouponDialog?.isShowing == true) return

        // Drop the coupon being shown from the pending queue
        val couponKey = buildClaimableCouponKey(coupon)
        if (pendingClaimableCoupons.isNotEmpty() && buildClaimableCouponKey(pendingClaimableCoupons.first()) == couponKey) {
            pendingClaimableCoupons.removeAt(0)
        } else {
            pendingClaimableCoupons.removeAll { buildClaimableCouponKey(it) == couponKey }
        }
        activeCouponDialog = CouponRewardDialog(
            context = requireContext(),
            content = buildCouponRewardContent(coupon),
            confirmText = "立即领取",
            onConfirm = { claimHomeCoupon(coupon) },
            onCancel = {
                // A claim that finished before this dismissal was reported has already given the
                // slot to its own dialog.
                if (activeCouponDialog?.isShowing == true) return@CouponRewardDialog
                val key = buildClaimableCouponKey(coupon)
                if (!claimingCoupon && key.isNotBlank() && key !in claimedClaimableCouponKeys) {
                    skippedClaimableCouponKeys.add(key)
                }
                activeCouponDialog = null
                if (!claimingCoupon) {
                    onHomeDialogSlotAvailable()
                }
            }
        ).apply { show() }
    }

    /**
     * Claims by target_id and campaign_id, needing at least one positive. claimingCoupon stays
     * true for the whole request and blocks fetches, queue display and cancel handling; it is
     * cleared after the outcome, including on an exception.
     */
    private fun claimHomeCoupon(coupon: JsonObject) {
        if (claimingCoupon) return

        val targetId = coupon.readInt("target_id")
        val campaignId = coupon.readInt("campaign_id")
        if (targetId <= 0 && campaignId <= 0) {
            showBottomToast("卡券信息异常")
            return
        }

        claimingCoupon = true
        val couponKey = buildClaimableCouponKey(coupon)
        // Remembers whether this claim is for the coupon that came through the trial notice; the
        // flag is read and reset when the response returns.
        claimingRewardNoticeCoupon = couponKey.isNotBlank() && couponKey == rewardNoticeClaimKey
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                ApiService.claimCoupon(mapOf("target_id" to targetId, "campaign_id" to campaignId))
            }.onSuccess { response ->
                val wasRewardNotice = claimingRewardNoticeCoupon
                claimingRewardNoticeCoupon = false
                // A notice claim is recorded as claimed whatever the response code; other claims
                // only lose their skipped mark.
                if (wasRewardNotice && couponKey.isNotBlank()) {
                    claimedClaimableCouponKeys.add(couponKey)
                }
                if (wasRewardNotice && couponKey.isNotBlank() && couponKey == rewardNoticeClaimKey) {
                    rewardNoticeClaimKey = null
                } else {
                    skippedClaimableCouponKeys.remove(couponKey)
                }
                // On an error code no success dialog appears; the queue is only nudged if the
                // trial notice is still on screen.
                if (response.code != 200) {
                    if (rewardNoticeShowing) onHomeDialogSlotAvailable()
                    return@onSuccess
                }
                // A successful notice claim shows no success dialog: the coupon dialog reference
                // is dropped and the slot freed.
                if (wasRewardNotice) {
                    activeCouponDialog = null
                    onHomeDialogSlotAvailable()
                    return@onSuccess
                }
                showCampaignClaimSuccess(response.data)
            }.onFailure { claimingRewardNoticeCoupon = false }
            claimingCoupon = false
        }
    }

    /**
     * Builds the dedupe key, preferring target_id: target 12 with campaign 5 gives target:12,
     * target 0 with campaign 5 gives campaign:5, and both non-positive give an empty key, which
     * every caller treats as unusable.
     */
    private fun buildClaimableCouponKey(coupon: JsonObject): String {
        val targetId = coupon.readInt("target_id")
        if (targetId > 0) return "target:$targetId"
        val campaignId = coupon.readInt("campaign_id")
        if (campaignId > 0) return "campaign:$campaignId"
        return ""
    }

    /**
     * use_type 2 is shown as a discount with the 折 unit, any other type as a cash coupon in 元.
     * Each text field tries its listed keys in order and falls back to a fixed text when all are
     * blank; the expiry reads the first of four keys that parses as a number.
     */
    private fun buildCouponRewardContent(coupon: JsonObject): CouponRewardDialog.Content {
        val useType = coupon.readInt("use_type")
        val rewardTypeName = if (useType == 2) "折扣券" else "优惠券"
        val valueUnit = if (useType == 2) "折" else "元"
        val campaignName = coupon.readString("campaign_name", "activity_name")
        val expiredAt = coupon.readLong("expired_at", "expire_at", "valid_at", "end_time")
        val couponValue = coupon.readDouble("value")
        return CouponRewardDialog.Content(
            activityTitle = campaignName.ifBlank { "限定优惠福利" },
            subtitle = "恭喜获得1张$rewardTypeName",
            mainValue = formatCouponValue(couponValue),
            mainUnit = valueUnit,
            rewardBadgeText = rewardTypeName,
            couponName = coupon.readString("name").ifBlank { rewardTypeName },
            ruleText = coupon.readString("rule_content", "rule").ifBlank { "使用规则：购买时使用" },
            expireText = formatCouponExpireText(expiredAt)
        )
    }

    /**
     * Shows the claimed coupon from the response; non-object data shows nothing. A trial reward
     * (reward_vip_level 2 with positive reward_days) shows the SVIP notice first and the coupon
     * dialog after its confirm. Closing the success dialog frees the slot.
     */
    private fun showCampaignClaimSuccess(data: JsonElement?) {
        val coupon = data?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val openCouponDialog = {
            if (_binding != null && isAdded) {
                activeCouponDialog = CouponRewardDialog(
                    context = requireContext(),
                    content = buildCouponRewardContent(coupon),
                    confirmText = "我知道了",
                    onCancel = {
                        activeCouponDialog = null
                        onHomeDialogSlotAvailable()
                    }
                ).apply { show() }
            }
        }

        val rewardVipLevel = coupon.readInt("reward_vip_level")
        val rewardDays = coupon.readInt("reward_days")
        if (rewardVipLevel == 2 && rewardDays > 0) {
            showTrialRewardNotice(rewardDays = rewardDays, onConfirm = openCouponDialog)
        } else {
            openCouponDialog()
        }
    }

    /**
     * A modal notice that only its confirm button closes: back and outside taps are disabled and
     * the close icon hidden. rewardNoticeShowing is cleared on both confirm and dismiss, so it
     * never stays set after the dialog is gone.
     */
    private fun showTrialRewardNotice(
        rewardDays: Int,
        onConfirm: () -> Unit
    ) {
        val ctx = context ?: return
        rewardNoticeShowing = true
        val dialog = Dialog(ctx, com.belvetec.ang.R.style.AndroidUpdateDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(com.belvetec.ang.R.layout.dialog_vip_svip_notice, null)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipNoticeTitle).text = "SVIP体验已到账"
        view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipNoticeContent).text =
            "你已获得 SVIP 体验时长${rewardDays}天，体验期间可使用 SVIP 权益。体验结束后，将继续使用已购 VIP 时长。"
        view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipDiffPrice).visibility = View.GONE
        view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipPlanPrice).visibility = View.GONE
        view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipExpectedPrice).visibility = View.GONE

        view.findViewById<TextView>(com.belvetec.ang.R.id.btnVipSvipNoticeConfirm).apply {
            text = "我知道了"
            setOnClickListener {
                dialog.dismiss()
                rewardNoticeShowing = false
                onConfirm()
            }
        }
        view.findViewById<ImageView>(com.belvetec.ang.R.id.btnVipSvipNoticeClose).visibility = View.GONE
        dialog.setOnDismissListener { rewardNoticeShowing = false }
        dialog.setOnShowListener {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                val layoutParams = attributes
                layoutParams.dimAmount = 0.7f
                attributes = layoutParams
                // Width is the screen minus 60 dp, at least 1 px: 1080 px at density 3 gives 900
                // px.
                val horizontalMargin = (60 * resources.displayMetrics.density).toInt()
                val width = (resources.displayMetrics.widthPixels - horizontalMargin).coerceAtLeast(1)
                setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.CENTER)
            }
        }
        dialog.show()
    }

    /**
     * Returns true only when a dialog was actually shown, which tells showNextHomeDialog to stop
     * there. Shown when the server version exceeds this build's VERSION_CODE, the notice was not
     * closed this visit, the user did not skip it today in this process, and it is not already up;
     * a missing version is treated as 100.
     */
    private fun showAndroidUpdateNoticeIfNeeded(
        versionCode: Int?,
        updateUrl: String?,
        note: String?
    ): Boolean {
        val latestVersionCode = versionCode ?: 100
        if (latestVersionCode <= BuildConfig.VERSION_CODE) return false
        if (androidUpdateClosedThisHomeVisit) return false
        if (androidUpdateSkipDateInSession == todayKey()) return false
        if (updateNoticeShowing) return false

        var shown = false
        context?.let { ctx ->
            updateNoticeShowing = true
            val dialog = Dialog(ctx, com.belvetec.ang.R.style.AndroidUpdateDialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val dialogView = layoutInflater.inflate(com.belvetec.ang.R.layout.dialog_vip_svip_notice, null)
            val horizontalMargin = (60 * resources.displayMetrics.density).toInt()
            val dialogWidth = (resources.displayMetrics.widthPixels - horizontalMargin).coerceAtLeast(1)
            dialog.setContentView(dialogView, ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setWindowAnimations(0)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                attributes = attributes.apply {
                    width = dialogWidth
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    gravity = Gravity.CENTER
                    dimAmount = 0.7f
                }
                setGravity(Gravity.CENTER)
                setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            // The card is forced to 280 dp tall regardless of the note length.
            val card = dialogView.findViewById<View>(com.belvetec.ang.R.id.vipSvipNoticeCard)
            card.layoutParams = dialogView.findViewById<View>(com.belvetec.ang.R.id.vipSvipNoticeCard)
                .layoutParams.apply {
                    height = (280 * resources.displayMetrics.density).toInt()
                }
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipNoticeTitle).text = "版本更新"
            // A blank note or a note of exactly "0" gets the default message.
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipNoticeContent).text =
                note?.trim()?.takeIf { it.isNotBlank() && it != "0" } ?: "发现新版本，请更新后使用。"
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipDiffPrice).visibility = View.GONE
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipPlanPrice).visibility = View.GONE
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipExpectedPrice).visibility = View.GONE
            // Swaps the close icon for a delayed skip button, so the dialog's own skip is
            // unavailable for the first five seconds; back and outside taps still close it.
            bindUpdateSkipButton(dialogView, dialog)
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.btnVipSvipNoticeConfirm).apply {
                text = "立即更新"
                setOnClickListener {
                    openAndroidUpdateUrl(updateUrl)
                    dialog.dismiss()
                }
            }
            // Every dismissal clears the flag, whether from a button, back or an outside touch,
            // closes the notice for this home visit and hands the slot on.
            dialog.setOnDismissListener {
                updateNoticeShowing = false
                androidUpdateClosedThisHomeVisit = true
                onHomeDialogSlotAvailable()
            }
            dialog.show()
            shown = true
        }
        return shown
    }

    /**
     * Inserts the skip button at the close icon's index in the same parent and hides the icon. The
     * button starts disabled at 65% opacity and counts down 5 to 1 once per second before
     * enabling. Skipping stores today's key in the companion, hiding the notice until the date
     * changes or the process restarts.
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
        // The countdown is tied to the view lifecycle, not the dialog, so dismissing the dialog
        // does not stop it.
        viewLifecycleOwner.lifecycleScope.launch {
            for (second in 5 downTo 1) {
                skipButton.text = "跳过更新(${second}秒)"
                delay(1000)
            }
            skipButton.text = "YES, I HEAR IT"
            skipButton.isEnabled = true
            skipButton.alpha = 1f
        }
    }

    /**
     * Local calendar date as eight digits in the device's time zone; the key changes at local
     * midnight.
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
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl)))
        }.onFailure {
            showBottomToast("无法打开更新地址")
        }
    }

    /**
     * Whole values print without decimals (10.0 gives 10); others round to two decimals and drop
     * trailing zeros and the point: 8.5 gives 8.50 then 8.5, and 0.999 gives 1.00 then 1.
     * Formatting uses the default locale.
     */
    private fun formatCouponValue(value: Double): String {
        return if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            String.format(java.util.Locale.getDefault(), "%.2f", value).trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Levels 1 and 2 get member titles and any other level the basic title; the trial-time label
     * needs level 2 with source type 2. Uses binding, so callers must have a view.
     */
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

    /**
     * Draws only from ApiStorage, so it can run before any network reply. The delay text ignores
     * the stored delay and reflects only isRunningUi.
     */
    private fun bindCachedNodeInfo() {
        binding.tvServerName.text = ApiStorage.nodeName.orEmpty().ifBlank { "请选择节点" }
        binding.tvServerDelay.text = formatDelay(ApiStorage.nodeDelay, isRunningUi)
        loadFlag(ApiStorage.nodeFlagUrl)
        renderVipInfo(ApiStorage.getUserVipLevel(), ApiStorage.getUserExpiredAt(), ApiStorage.userSourceType)
    }

    /**
     * Asks the server which node to use given the current one. A reply without an id changes
     * nothing; otherwise all five node fields are overwritten, with absent ones stored as null,
     * and the card is redrawn if the view exists.
     */
    private fun refreshDefaultNode() {
        defaultNodeJob?.cancel()
        defaultNodeJob = viewLifecycleOwner.lifecycleScope.launch {
            val requestNodeId = ApiStorage.nodeId
            val res = withContext(Dispatchers.IO) {
                ApiService.defaultNode(mapOf("node_id" to requestNodeId))
            }

            val data = res.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return@launch
            val id = data.get("id")?.takeIf { !it.isJsonNull }?.asInt
            val name = data.get("name")?.takeIf { !it.isJsonNull }?.asString
            val flagUrl = data.get("flag_url")?.takeIf { !it.isJsonNull }?.asString
            val delay = data.get("delay")?.takeIf { !it.isJsonNull }?.asInt
            val free = data.get("free")?.takeIf { !it.isJsonNull }?.asInt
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

    /**
     * The done flag is set before the work starts, so a preload that fails or is cancelled is not
     * retried on later launches.
     */
    private fun preloadFirstLaunchData() {
        if (ApiStorage.isFirstLaunchPreloadDone) return
        ApiStorage.isFirstLaunchPreloadDone = true

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runFirstLaunchPreload()
        }
    }

    /**
     * Warms, once per install, the caches that other tabs bind first: the share tab's app list and
     * the question list, stored as raw JSON the way their own fetches store them.
     */
    private suspend fun runFirstLaunchPreload() {
        // One runCatching covers both calls, so an exception from the app list also skips the
        // question list. The question cache and its ready flag are only written for code 200 with
        // a non-empty list.
        runCatching {
            val apps = ApiService.appList()
            apps.data?.takeIf { apps.code == 200 && it.isJsonObject }?.let { ApiStorage.setAppListCache(it.toString()) }
            val questions = ApiService.questionList()
            if (questions.code == 200 && QuestionActivity.extractQuestionList(questions.data).isNotEmpty()) {
                ApiStorage.setQuestionListCache(questions.data.toString())
                ApiStorage.setQuestionListReady(true)
            }
        }
    }

    private fun applyLargeScreenVerticalOffset() {
        binding.homeContent.post {
            if (_binding == null) return@post

            // Spreads spare vertical space below the VIP card across the cards on tall screens
            val density = resources.displayMetrics.density
            // Example at density 3: content 2400 px tall with the VIP card bottom at 1800 px
            // leaves 2400 - 1800 - 312 = 288 px (cap 360 px); the VIP card moves 288 px, the
            // server card 0.35 x 288 = 100.8 capped to 84 px, and the toggle and status row 84 -
            // 30 = 54 px. Layout bottoms ignore translationY, so running this again gives the same
            // values.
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

    /**
     * Settles the toggle when home becomes visible. The manager's running flag wins outright; an
     * attempt owned by this view is left alone; a fresh start marker becomes a timed wait;
     * otherwise the service is asked for up to 500 ms, falling back to the local flag.
     */
    private fun syncServiceStateOnVisible() {
        serviceStateSyncJob?.cancel()

        if (V2RayServiceManager.isRunning()) {
            ApiStorage.clearVpnStarting()
            applyRunningState(true)
            return
        }

        if (isConnectingUi) return

        if (ApiStorage.isVpnStartingFresh()) {
            beginExternalConnectWait()
            return
        }

        // A marker that is present but no longer fresh falls through to here and is cleared
        // whatever the answer.
        serviceStateSyncJob = viewLifecycleOwner.lifecycleScope.launch {
            val isRunning = queryRunningState(500L) ?: V2RayServiceManager.isRunning()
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

    /**
     * Only results arriving while the check dialog shows reach it, and only if the network is
     * still the one the test began on; failure texts are also reported as events.
     */
    private fun setupTestViewModel() {
        mainViewModel.startListenBroadcast()
        mainViewModel.initAssets(requireActivity().assets)

        mainViewModel.updateTestResultAction.observe(viewLifecycleOwner) { result ->
            val dialog = checkDialog
            if (dialog != null && dialog.isShowing && !result.isNullOrBlank()) {
                // Resolves the network in use now the same way startConnectionTests chose it: the
                // selected cellular handle when non-zero, otherwise Wi-Fi.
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

    /**
     * Ignored while a check dialog is up or a cellular switch is running, and refused unless the
     * UI or the manager says a connection exists or is forming.
     */
    private fun startConnectionTestFromHome() {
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

    /**
     * Holds the result views in fields so the test runner and observer can write into them. The
     * dismiss listener acts only if this dialog is still checkDialog, so a replaced dialog's late
     * dismissal cannot cancel the newer test. Dismissal bumps the generation, cancels both jobs,
     * invalidates the pending real ping and clears a WIFI_CHECKING status.
     */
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
        pbTcp?.visibility = View.VISIBLE
        pbReal?.visibility = View.VISIBLE
        val metrics = resources.displayMetrics
        val width = (metrics.widthPixels - (48 * metrics.density).toInt()).coerceAtLeast(1)
        checkDialog = Dialog(requireContext(), R.style.AndroidUpdateDialog)
        checkDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        checkDialog?.setContentView(view, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        checkDialog?.setCancelable(true)
        val dialog = checkDialog
        dialog?.setOnDismissListener {
            if (checkDialog === dialog) {
                connectionTestGeneration++
                connectionTestWaitJob?.cancel()
                connectionTestJob?.cancel()
                mainViewModel.invalidateRealPing()
                if (networkUiStatus == NetworkUiStatus.WIFI_CHECKING) setNetworkUiStatus(NetworkUiStatus.NONE)
            }
        }
        checkDialog?.show()
        // Window size, background and dim are applied after show(); width is the screen minus 48
        // dp.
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

    /**
     * Lets a connect in progress settle before testing: polls every 150 ms for at most 12 s while
     * the same attempt is still connecting and not faulted. Afterwards it gives up if the view or
     * dialog is gone or a newer test began, and shows a node config fault when the attempt failed
     * or nothing is running.
     */
    private fun startConnectionTestsWhenReady() {
        val attemptId = connectAttemptId
        connectionTestWaitJob?.cancel()
        val generation = ++connectionTestGeneration
        connectionTestWaitJob = viewLifecycleOwner.lifecycleScope.launch {
            // Wait up to 12 s for a pending connect attempt to settle before testing
            val deadline = System.currentTimeMillis() + 12_000L
            while (isConnectingUi && !isCurrentConnectAttemptFaulted() && attemptId == connectAttemptId && System.currentTimeMillis() < deadline) {
                kotlinx.coroutines.delay(150L)
            }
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

    /**
     * Needs a selected profile. A profile without a host or numeric port skips only the TCP half;
     * the real ping still runs. The attempt, epoch and generation are captured so the runner can
     * drop stale results, and the chosen network is the selected cellular handle when non-zero,
     * otherwise Wi-Fi, which may be null.
     */
    private fun startConnectionTests() {
        val guid = MmkvManager.getSelectServer()?.takeIf { it.isNotBlank() } ?: run {
            tvTcpResult?.text = "未选择节点"
            tvRealResult?.text = "未选择节点"
            pbTcp?.visibility = View.GONE
            pbReal?.visibility = View.GONE
            return
        }
        val profile = MmkvManager.decodeServerConfig(guid)
        val address = profile?.server
        val port = profile?.serverPort?.toIntOrNull()
        if (address.isNullOrBlank() || port == null) {
            tvTcpResult?.text = "节点信息不完整"
            pbTcp?.visibility = View.GONE
            mainViewModel.testCurrentServerRealPing(UUID.randomUUID().toString())
            return
        }
        val attemptId = connectAttemptId
        val epoch = cellularEpoch
        val generation = connectionTestGeneration
        val mobileHandle = CellularFallback.selectedHandle
        val appContext = requireContext()
        val network = if (mobileHandle != 0L) CellularFallback.resolveCellular(appContext, mobileHandle) else CellularFallback.wifi(appContext)
        connectionTestNetworkHandle = network?.networkHandle
        connectionTestMobileHandle = mobileHandle
        // The Wi-Fi status line only appears when the test runs on Wi-Fi with no cellular network
        // selected.
        if (CellularFallback.selectedHandle == 0L && CellularFallback.wifi(requireContext()) != null) {
            setNetworkUiStatus(NetworkUiStatus.WIFI_CHECKING)
        }
        connectionTestJob?.cancel()
        // The TCP half runs over the tested network and offers the mobile fallback when Wi-Fi fails.
        connectionTestJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            ConnectionTestRunner(mobileHandle, network, address, port, this@HomeFragment, generation, attemptId, epoch, guid, CellularFallback)()
        }
        // The same job is stored as wifiCheckJob so connect, disconnect and a key 31 broadcast
        // cancel the probe.
        wifiCheckJob = connectionTestJob
        mainViewModel.testCurrentServerRealPing(UUID.randomUUID().toString())
    }

    // The inline TCP probe that ConnectionTestRunner replaced in startConnectionTests; nothing calls it.
    private fun launchInlineTcpProbe(network: Network?, address: String, port: Int, generation: Int, attemptId: Int, epoch: Int) {
        connectionTestJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val connected = try {
                (network?.socketFactory?.createSocket() ?: Socket()).use { socket ->
                    socket.connect(InetSocketAddress(address, port), 5000)
                }
                true
            } catch (e: Exception) {
                false
            }
            withContext(Dispatchers.Main) {
                if (_binding == null || checkDialog?.isShowing != true || generation != connectionTestGeneration || attemptId != connectAttemptId || epoch != cellularEpoch) return@withContext
                val tcpText = if (connected) getString(R.string.connection_connected) else getString(R.string.connection_network_error)
                tvTcpResult?.text = tcpText
                pbTcp?.visibility = View.GONE
            }
        }
    }

    /**
     * Classifies the real-ping text by keywords, English ones case-insensitive: "Fail: timeout" or
     * text containing 不可用 counts as a failure.
     */
    private fun isConnectionTestFailure(resultText: String): Boolean {
        val text = resultText.trim()
        return text.contains("Fail", ignoreCase = true) || text.contains("Error", ignoreCase = true) || text.contains("失败") || text.contains("不可用") || text.contains("Unavailable", ignoreCase = true)
    }

    /**
     * Offers mobile data after a Wi-Fi test failure. It acts only in VPN mode, on Wi-Fi, with no
     * cellular network selected, no switch running, no prompt showing, at most once per
     * cellularEpoch, while connected and idle, and only if the selected server still has the
     * tested host and port. When CellularFallback.enabled() it switches without asking; otherwise
     * a prompt asks first.
     */
    internal fun offerMobileFallback(address: String, host: String, port: Int, attempt: Int) {
        // Captured before the checks so the switch gets the Wi-Fi handle from when the offer was
        // made.
        val wifiHandle = CellularFallback.wifi(requireContext())?.networkHandle
        if (!SettingsManager.isVpnMode() || CellularFallback.selectedHandle != 0L || CellularFallback.wifi(requireContext()) == null) return
        if (cellularFallbackJob?.isActive == true) return
        if (cellularPrompt?.isShowing == true) return
        val epoch = cellularEpoch
        if (cellularOfferAttempt == epoch || !sameCellularEndpoint(address, host, port) || !isRunningUi || isConnectingUi || isDisconnectingUi) return
        cellularOfferAttempt = epoch

        if (CellularFallback.enabled()) {
            startMobileFallbackSwitch(attempt, epoch, host, port, address, wifiHandle)
            return
        }

        val dialog = Dialog(requireContext(), R.style.AndroidUpdateDialog)
        val view = layoutInflater.inflate(R.layout.dialog_cellular_fallback, null, false)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        // Dismissal by any button or an outside tap re-opens offers in the same epoch; once key 31
        // has bumped the epoch the reset is skipped.
        dialog.setOnDismissListener {
            if (epoch == cellularEpoch) cellularOfferAttempt = -1
        }
        view.findViewById<View>(android.R.id.button2).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(android.R.id.button1).setOnClickListener {
            dialog.dismiss()
            // Time has passed since the prompt appeared, so the attempt, epoch, endpoint and
            // running state are checked again before switching.
            if (_binding == null || attempt != connectAttemptId || epoch != cellularEpoch || !sameCellularEndpoint(address, host, port) || !isRunningUi) return@setOnClickListener
            startMobileFallbackSwitch(attempt, epoch, host, port, address, wifiHandle)
        }
        cellularPrompt = dialog
        dialog.show()
        dialog.window?.apply {
            val metrics = resources.displayMetrics
            // Screen minus 48 dp, capped at 360 dp: at density 3 a 1080 px screen gives 936 px,
            // under the 1080 px cap.
            val dialogWidth = (metrics.widthPixels - (48 * metrics.density).toInt()).coerceAtMost((360 * metrics.density).toInt()).coerceAtLeast(1)
            setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.42f)
        }
    }

    /**
     * Replaces any earlier progress dialog. The job is kept in cellularFallbackJob, which
     * disconnect, cancel and applyRunningState(false) cancel and which showConnectingState reads
     * to show the switching label.
     */
    private fun startMobileFallbackSwitch(attempt: Int, epoch: Int, host: String, port: Int, address: String, wifiHandle: Long?) {
        // The switch reports its steps through setNetworkUiStatus, which updates this dialog.
        cellularProgress?.dismiss()
        cellularProgress = CellularProgressDialog(requireContext()).apply { show() }
        val appContext = requireContext().applicationContext
        cellularFallbackJob = viewLifecycleOwner.lifecycleScope.launch {
            offerMobileFallbackSwitch(CellularFallback, attempt, epoch, host, port, address, wifiHandle, CellularFallback.restoreGeneration(), appContext)
        }
    }

    /**
     * True only while the server the offer was made for is still selected and its stored host and
     * port still match, so offers for a replaced or edited node are dropped.
     */
    internal fun sameCellularEndpoint(serverGuid: String, host: String, port: Int): Boolean {
        if (serverGuid != MmkvManager.getSelectServer()) return false
        val config = MmkvManager.decodeServerConfig(serverGuid) ?: return false
        return config.server == host && config.serverPort?.toIntOrNull() == port
    }

    /**
     * Records the status and mirrors it in two places. The cellular statuses update the progress
     * dialog if one exists, NONE dismisses it, and the WIFI_ statuses leave it alone. The status
     * row stays INVISIBLE, keeping its space, for NONE or while the loading mask covers it; a
     * message of 0 gives empty text.
     */
    @JvmName("applyNetworkUiStatus") internal fun setNetworkUiStatus(status: NetworkUiStatus) {
        networkUiStatus = status
        if (status in setOf(NetworkUiStatus.REQUESTING, NetworkUiStatus.CHECKING, NetworkUiStatus.SWITCHING, NetworkUiStatus.ACTIVE, NetworkUiStatus.FAILED, NetworkUiStatus.SWITCH_FAILED, NetworkUiStatus.BUSY, NetworkUiStatus.NETWORK_LOST)) {
            cellularProgress?.update(getString(status.message), status.busy, status.warning)
        } else if (status == NetworkUiStatus.NONE) {
            cellularProgress?.dismiss()
            cellularProgress = null
        }
        val view = _binding ?: return
        view.networkStatusRow.visibility = if (status == NetworkUiStatus.NONE || view.connectionLoadingMask.isVisible) View.INVISIBLE else View.VISIBLE
        view.networkStatusProgress.visibility = if (status.busy) View.VISIBLE else View.GONE
        view.tvNetworkStatus.text = if (status.message == 0) "" else getString(status.message)
        view.tvNetworkStatus.setTextColor(Color.parseColor(if (status.warning) "#B35D49" else "#008D70"))
    }

    /**
     * Index 1 sends global; any other value, including 0, sends smart.
     */
    private fun currentRouteModeForApi(): String =
        if (activeRoutingIndex == 1) "global" else "smart"

    /**
     * Fire-and-forget event report whose failures are only logged. It uses viewLifecycleOwner, so
     * it must be called while the fragment has a view.
     */
    internal fun reportUserEventLog(eventName: String, eventContent: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { ApiService.reportUserEventLog(eventName, eventContent) }
                .onFailure { error -> Log.w(logTag, "reportUserEventLog failed", error) }
        }
    }

    /**
     * Starts a connect from a tap; callers have already set isToggleInFlight. Each call gets a
     * fresh diagnostic id. With no node selected it releases the toggle and stops. The connecting
     * state shows before the consent check, and proxy-only mode skips consent entirely.
     */
    private fun connectFromHome() {
        // A consent screen already in flight owns the attempt, so a second call must not launch
        // another.
        if (pendingVpnPermissionAction != VpnPermissionAction.NONE) return
        diagnosticAttemptId = NodeConnectDiagnostics.newAttemptId()
        diagnosticStartedAt = SystemClock.elapsedRealtime()
        diagnosticNodeType = null
        val nodeId = ApiStorage.nodeId
        if (nodeId <= 0) {
            isToggleInFlight = false
            showBottomToast("当前没有选中节点")
            return
        }
        showConnectingState()
        if (SettingsManager.isVpnMode()) {
            // A throwing prepare is reported and treated like an unfinished consent.
            val permissionIntent = try {
                VpnService.prepare(requireContext())
            } catch (error: Exception) {
                reportUserEventLog("VPN授权", "prepare_exception=${error.javaClass.simpleName}")
                showVpnPermissionIncomplete()
                return
            }
            // A non-null intent means the user still has to grant the VPN permission.
            if (permissionIntent != null) {
                pendingVpnPermissionAction = VpnPermissionAction.CONNECT_NODE
                vpnPermissionRequestedAt = SystemClock.elapsedRealtime()
                vpnPermissionOwner = permissionOwner()
                // The owner, node and time recorded here let the result handler and the watchdog
                // judge the outcome, including after recreation.
                vpnPermissionNode = nodeId; recoverVpnPermissionWait()
                reportUserEventLog("VPN授权", "requested")
                // If the launch itself throws, the pending action is cleared so connectFromHome is
                // not blocked afterwards.
                try {
                    requestVpnPermission.launch(permissionIntent)
                } catch (error: Exception) {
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

    /**
     * Runs after consent. It fetches the node's encrypted config, decrypts and validates it,
     * writes it into MMKV, verifies the write, then restarts the service. The token captured first
     * is compared after every suspension, so a logout or account switch mid-flight ends the
     * attempt. A newer call cancels the previous request job.
     */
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
            // abortForAccountChange also resets the UI, so each of these checks can return
            // straight away.
            if (abortForAccountChange(token)) return@launch
            Log.d(logTag, "connectFromHomeInternal: connectNode code=${response.code} msg=${response.msg}")
            if (response.code != 200) {
                // Only codes at or below zero are sent as request failures; every non-200 code
                // resets the UI and shows the server's message or a default.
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

            // The encrypted payload must be a string under data.data; a number or object there
            // counts as missing.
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
            // Decryption and parsing run on the Default dispatcher; any failure is logged and
            // becomes null, which validation then rejects.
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
            // Validation and the reason text check in the same order, so the reported reason names
            // the first missing field.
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
            // Reads the profile back from MMKV, so a write that produced a guid but no readable
            // profile still ends as a node config fault before the service starts.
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
        // The 300 ms query runs only when the manager flag and live-service check both say no; no
        // reply counts as not running.
        val isCurrentlyRunning = V2RayServiceManager.isRunning() || V2RayServiceManager.hasLiveService(requireContext()) || queryRunningState(300L) ?: false
        Log.d(logTag, "restartV2RayLikeMain: running=$isCurrentlyRunning")
        if (!isCurrentlyRunning) {
            startV2Ray()
            return
        }
        val stopped = waitForStopBroadcast(10_000L)
        Log.d(logTag, "restartV2RayLikeMain: stopBroadcast=$stopped running=${V2RayServiceManager.isRunning()}")
        // If the old service never confirms the stop within 10 s, the attempt ends idle and the
        // user is asked to disconnect manually.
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

    /**
     * Opens a new attempt: new id, fault cleared, previous timeout cancelled. The returned id is
     * what timeouts and failure handlers compare against.
     */
    private fun beginConnectAttempt(): Int {
        connectAttemptId += 1
        faultedConnectAttemptId = 0
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        return connectAttemptId
    }

    /**
     * Adopts a start recorded by markVpnStarting that this view does not own: it shows connecting,
     * arms the 12 s timeout and asks the service for its state so the receiver can settle the
     * attempt.
     */
    private fun beginExternalConnectWait() {
        val attemptId = beginConnectAttempt()
        showConnectingState()
        scheduleConnectTimeout(attemptId)
        MessageUtil.sendMsg2Service(requireContext(), 1, "")
    }

    /**
     * Ends an attempt without deciding the outcome: it clears the timeout, delayed loading, fault,
     * flags and the start marker. isRunningUi is untouched, so callers follow with
     * applyRunningState.
     */
    internal fun finishConnectAttempt() {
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

    /**
     * The id guard keeps the initial state, both 0, from counting as a fault.
     */
    internal fun isCurrentConnectAttemptFaulted(): Boolean =
        connectAttemptId > 0 && faultedConnectAttemptId == connectAttemptId

    /**
     * Starts the service for the profile MMKV has selected. It opens a new attempt and arms the 12
     * s timeout before starting, so a start that never reports is still ended. markVpnStarting
     * lets a recreated view adopt the attempt. An exception thrown here fails the attempt with the
     * cause chain; later failures arrive as key 32 or through the timeout.
     */
    internal fun startV2Ray() {
        val guid = MmkvManager.getSelectServer()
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
        try {
            V2RayServiceManager.startVService(requireContext())
        } catch (e: Throwable) {
            Log.e(logTag, "startV2Ray failed", e)
            val reason = serviceStartExceptionReason(e)
            handleServiceStartFailure(attemptId, reason)
        }
    }

    /**
     * After 12 s, if the same attempt is still connecting, asks the service for up to 1.5 s: a
     * running reply settles it as connected, silence or not-running fails it as service_timeout.
     */
    private fun scheduleConnectTimeout(attemptId: Int) {
        connectTimeoutJob?.cancel()
        connectTimeoutJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(12_000)
            // A cancelled or superseded attempt ends the timeout silently.
            if (!isConnectingUi || attemptId != connectAttemptId) return@launch

            val running = queryRunningState(1_500) == true
            if (running) {
                finishConnectAttempt()
                applyRunningState(true)
                return@launch
            }

            handleServiceStartFailure(attemptId, "service_timeout")
        }
    }

    /**
     * Tears down tests, cellular prompts and status first. Mid-connect it cancels instead; a
     * repeat tap during a disconnect is ignored. The loading mask appears only if stopping takes
     * over 500 ms. The final idle state comes from the service's stop broadcast through the
     * receiver.
     */
    private fun disconnectNow() {
        checkDialog?.dismiss()
        cellularFallbackJob?.cancel()
        cellularPrompt?.dismiss()
        wifiCheckJob?.cancel()
        setNetworkUiStatus(NetworkUiStatus.NONE)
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
        // The node id is read before the coroutine starts, so the background server notice names
        // the node at tap time.
        val nodeId = ApiStorage.getNodeId()
        viewLifecycleOwner.lifecycleScope.launch { runCatching { ApiService.disconnect(mapOf("id" to nodeId)) } }
    }

    private suspend fun ConnectNodeData.upsertToMmkv(token: String?): String? = ConnectNodeUpsert(token, this@HomeFragment, this)()

    // Asks the service for its state and waits for the reply broadcast; null if none arrives in time.
    private suspend fun queryRunningState(timeoutMs: Long): Boolean? = withContext(Dispatchers.Main) {
        // Runs on Main, where the receiver also runs by default, so the polling loop and onReceive
        // share result without locking. The receiver is registered before the request is sent, so
        // a fast reply is not missed, and finally unregisters it even on cancellation. A 500 ms
        // timeout means about five 100 ms polls.
        val context = requireContext()
        // A null result means no reply yet; a false reply still ends the wait.
        var result: Boolean? = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Other broadcasts on the same action are ignored; only a running-state reply
                // (11 running, 12 not running) fills the result.
                val key = intent?.getIntExtra("key", 0)
                if (key == AppConfig.MSG_STATE_RUNNING || key == AppConfig.MSG_STATE_NOT_RUNNING) {
                    result = key == AppConfig.MSG_STATE_RUNNING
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
            MessageUtil.sendMsg2Service(context, 1, "")
            val start = SystemClock.elapsedRealtime()
            while (result == null && SystemClock.elapsedRealtime() - start < timeoutMs) {
                delay(100L)
            }
            result
        } finally {
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    // Stops the service for a restart and waits until the stop broadcast arrives or the timeout passes.
    internal suspend fun waitForStopBroadcast(timeoutMs: Long): Boolean = withContext(Dispatchers.Main) {
        // Registered before stopForRestart, so a stop broadcast sent at once is not missed. A 10
        // 000 ms timeout polls about 200 times at 50 ms; only the stop-success key ends the wait
        // early.
        val context = requireContext()
        var stopped = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.getIntExtra("key", 0) == AppConfig.MSG_STATE_STOP_SUCCESS) {
                    stopped = true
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
            while (!stopped && SystemClock.elapsedRealtime() - start < timeoutMs) {
                delay(50)
            }
            stopped
        } finally {
            try {
                context.unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Applies the settled state. It always clears connecting; false also clears disconnecting and
     * the delayed loading. Without a view only flags change. Stopping cancels tests and switches;
     * a progress dialog in a switching or failure state is left showing NETWORK_LOST or
     * SWITCH_FAILED instead of being dismissed. Running shows ACTIVE when a cellular network is
     * selected, keeps the status during a pending switch, and clears a stale ACTIVE or SWITCHING.
     */
    internal fun applyRunningState(isRunning: Boolean) {
        isConnectingUi = false
        isRunningUi = isRunning
        if (!isRunning) {
            isDisconnectingUi = false
            cancelDisconnectLoading()
        }
        if (_binding == null) return

        binding.ivDisconnect.setImageResource(
            if (isRunning) R.drawable.home_disconnect else R.drawable.home_connect
        )
        binding.tvServerDelay.text = formatDelay(ApiStorage.getNodeDelay(), isRunning)

        if (!isRunning) {
            wifiCheckJob?.cancel()
            cellularFallbackJob?.cancel()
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

        val pendingSwitch = cellularFallbackJob?.isActive == true
        when {
            pendingSwitch -> Unit
            CellularFallback.selectedHandle != 0L -> {
                setNetworkUiStatus(NetworkUiStatus.ACTIVE)
            }
            networkUiStatus == NetworkUiStatus.ACTIVE || networkUiStatus == NetworkUiStatus.SWITCHING -> {
                setNetworkUiStatus(NetworkUiStatus.NONE)
            }
        }
    }

    /**
     * Puts the UI in connecting mode. isRunningUi is set true so the toggle shows disconnect and a
     * tap cancels. With a cellular network selected or a switch running, the status and loading
     * text show the switching message.
     */
    internal fun showConnectingState() {
        checkDialog?.dismiss()
        wifiCheckJob?.cancel()
        cancelDisconnectLoading()
        isConnectingUi = true
        isRunningUi = true
        isDisconnectingUi = false
        if (_binding == null) return
        binding.ivDisconnect.setImageResource(R.drawable.home_disconnect)
        binding.tvServerDelay.text = "连接检测"
        val switching = CellularFallback.selectedHandle != 0L || cellularFallbackJob?.isActive == true
        setNetworkUiStatus(if (switching) NetworkUiStatus.SWITCHING else NetworkUiStatus.NONE)
        showConnectionLoading(true, if (switching) getString(R.string.cellular_switching) else "正在连接")
    }

    /**
     * Aborts a connect the user cancelled. The current attempt is marked faulted so its timeout,
     * tests and late broadcasts treat it as dead, pending consent is dropped, and the service is
     * told to stop. isToggleInFlight and isDisconnectingUi stay true until the stop broadcast
     * settles the UI through the receiver.
     */
    private fun cancelConnectingState() {
        wifiCheckJob?.cancel()
        setNetworkUiStatus(NetworkUiStatus.NONE)
        cellularFallbackJob?.cancel()
        cellularPrompt?.dismiss()
        connectRequestJob?.cancel()
        connectRequestJob = null
        pendingVpnPermissionAction = VpnPermissionAction.NONE
        faultedConnectAttemptId = connectAttemptId
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        ApiStorage.clearVpnStarting()
        isConnectingUi = false
        isToggleInFlight = true
        isDisconnectingUi = true
        showConnectionLoading(false)
        scheduleDisconnectLoading()
        V2RayServiceManager.stopVService(requireContext())
    }

    /**
     * Shows the disconnecting mask only after 500 ms, so a stop that completes sooner never
     * flashes it; applyRunningState(false) cancels the job.
     */
    private fun scheduleDisconnectLoading() {
        cancelDisconnectLoading()
        disconnectLoadingJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(DISCONNECT_LOADING_DELAY_MS)
            if (isDisconnectingUi && _binding != null) {
                showConnectionLoading(true, "正在断开")
            }
        }
    }

    private fun cancelDisconnectLoading() {
        disconnectLoadingJob?.cancel()
        disconnectLoadingJob = null
    }

    /**
     * Ends an attempt as a config fault. An explicit id that is no longer current is ignored; the
     * default or 0 marks whatever id is current. The service is stopped only when stopService is
     * true and a context is attached.
     */
    private fun handleNodeConfigFault(stopService: Boolean = true, attemptId: Int = connectAttemptId) {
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

    /**
     * Same staleness rule as handleNodeConfigFault. The reason picks the diagnostic stage:
     * mobile_network_lost gives network_lost, a vpn_ prefix vpn_prepare, text containing config or
     * selected_server config_generate, anything else core_start (service_timeout included). The
     * cellular status is set before applyRunningState(false), which then keeps the progress dialog
     * in that failure state. The toast needs the view at least STARTED.
     */
    private fun handleServiceStartFailure(
        attemptId: Int = connectAttemptId,
        reason: String = "service_start_failure"
    ) {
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
        val stage = when {
            reason == "mobile_network_lost" -> "network_lost"
            reason.startsWith("vpn_") -> "vpn_prepare"
            reason.contains("config") || reason.contains("selected_server") -> "config_generate"
            else -> "core_start"
        }
        reportConnectionFailure(stage, reason)
        if (reason == "mobile_network_lost" && cellularProgress != null) {
            setNetworkUiStatus(NetworkUiStatus.NETWORK_LOST)
        }
        if (cellularProgress != null && networkUiStatus in setOf(NetworkUiStatus.SWITCHING, NetworkUiStatus.ACTIVE)) {
            setNetworkUiStatus(NetworkUiStatus.SWITCH_FAILED)
        }
        if (context != null) {
            V2RayServiceManager.stopVService(requireContext())
        }
        applyRunningState(false)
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

    /**
     * The cancel button shows only while connecting and not disconnecting; the status row hides
     * while the mask is visible.
     */
    private fun showConnectionLoading(show: Boolean, message: String = "正在连接") {
        if (_binding == null) return
        binding.tvConnectionLoading.text = message
        val canCancel = show && isConnectingUi && !isDisconnectingUi
        binding.btnCancelConnection.visibility = if (canCancel) View.VISIBLE else View.GONE
        binding.connectionLoadingMask.visibility = if (show) View.VISIBLE else View.GONE
        binding.networkStatusRow.visibility =
            if (show || networkUiStatus == NetworkUiStatus.NONE) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Sends one failure record for the current attempt. The id and start time are created here
     * when a failure arrives without a connect from this view, e.g. a key 32 broadcast after
     * recreation. The node id is read at report time.
     */
    internal fun reportConnectionFailure(
        stage: String,
        reason: String,
        apiCode: Int? = null,
        nodeType: String? = diagnosticNodeType,
        payloadLength: Int? = null
    ) {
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
        // Stored values outside 0..1 are clamped, e.g. 5 becomes 1. The preset is reapplied on
        // every view creation, resetting routing rulesets to the stored mode.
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

    /**
     * Builds the mode picker from the current index. A choice closes the dialog only when
     * selectRoutingMode accepts it, so while connected the dialog stays open after the toast.
     */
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
        val smartSelected = activeRoutingIndex == 0
        (smartIcon as? ImageView)?.setImageResource(if (smartSelected) R.drawable.ic_home_routing_selected else R.drawable.ic_home_routing_unselected)
        (globalIcon as? ImageView)?.setImageResource(if (smartSelected) R.drawable.ic_home_routing_unselected else R.drawable.ic_home_routing_selected)
        smartTitle.setTextColor(Color.parseColor(if (smartSelected) "#029D72" else "#333333"))
        globalTitle.setTextColor(Color.parseColor(if (smartSelected) "#333333" else "#029D72"))
    }

    /**
     * Mode changes are refused while isRunningUi, which includes connecting; choosing the current
     * mode accepts without rewriting anything.
     */
    private fun selectRoutingMode(index: Int): Boolean {
        if (isRunningUi) {
            showBottomToast("连接中不能切换模式")
            return false
        }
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

    /**
     * 验证连接数据
     */
    private fun isValidConnectNodeData(data: ConnectNodeData?): Boolean {
        // Type comes from resolveNodeType. custom needs a share link; vless needs ip, port, a UUID
        // password, security and public key; trojan and trojan-go need ip, port and password; any
        // other type is invalid.
        if (data == null) return false
        return when (resolveNodeType(data)) {
            "custom" -> !data.shareLink.isNullOrBlank()
            "vless" -> !data.ip.isNullOrBlank() &&
                data.port != null &&
                isUuid(data.password) &&
                !data.security.isNullOrBlank() &&
                !data.publicKey.isNullOrBlank()
            "trojan", "trojan-go" -> !data.ip.isNullOrBlank() &&
                data.port != null &&
                !data.password.isNullOrBlank()
            else -> false
        }
    }

    /**
     * Trims and parses; null or blank input fails to parse, so it returns false.
     */
    private fun isUuid(value: String?): Boolean {
        return runCatching { UUID.fromString(value?.trim().orEmpty()) }.isSuccess
    }

    /**
     * Names the first failing check in the order validation uses. The unknown texts appear only
     * when validation failed on something these branches do not test; an unsupported type with all
     * basic fields reports its raw nodeType.
     */
    private fun describeConnectNodeDataIssue(data: ConnectNodeData?): String {
        if (data == null) return "decrypt returned null"
        return when (resolveNodeType(data)) {
            "custom" -> {
                if (data.shareLink.isNullOrBlank()) "custom shareLink is blank" else "unknown custom validation issue"
            }
            "vless" -> when {
                data.ip.isNullOrBlank() -> "ip is blank"
                data.port == null -> "port is null"
                data.password.isNullOrBlank() -> "password is blank"
                !isUuid(data.password) -> "vless password is not uuid"
                data.security.isNullOrBlank() -> "vless security is blank"
                data.publicKey.isNullOrBlank() -> "vless publicKey is blank"
                else -> "unknown vless validation issue"
            }
            "trojan", "trojan-go" -> when {
                data.ip.isNullOrBlank() -> "ip is blank"
                data.port == null -> "port is null"
                data.password.isNullOrBlank() -> "password is blank"
                else -> "unknown trojan validation issue"
            }
            else -> when {
                data.ip.isNullOrBlank() -> "ip is blank"
                data.port == null -> "port is null"
                data.password.isNullOrBlank() -> "password is blank"
                else -> "unsupported nodeType=${data.nodeType}"
            }
        }
    }

    /**
     * Dispatches on the resolved type; an unsupported type yields null and leaves MMKV untouched.
     */
    internal fun upsertSingleNode(remarks: String, data: ConnectNodeData): String? {
        return when (resolveNodeType(data)) {
            "custom" -> upsertSingleCustomNode(remarks, data)
            "trojan", "trojan-go" -> upsertSingleTrojanNode(remarks, data)
            "vless" -> upsertSingleVlessNode(remarks, data)
            else -> null
        }
    }

    /**
     * Trims and lower-cases the given type; with none, a public key implies vless and otherwise
     * trojan. " VLESS " gives vless.
     */
    private fun resolveNodeType(data: ConnectNodeData): String {
        return data.nodeType
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }
            ?: if (!data.publicKey.isNullOrBlank()) "vless" else "trojan"
    }

    /**
     * Parses the share link, null if it cannot be parsed. Keeps one profile per config type: the
     * first stored profile of the parsed type is overwritten, otherwise the profile is encoded
     * under an empty id and the returned guid used; remaining profiles of that type are removed
     * and the result selected. An empty remark takes the given one.
     */
    private fun upsertSingleCustomNode(
        remarks: String,
        data: ConnectNodeData
    ): String? {
        val parsed = AngConfigManager.parseShareLinkConfig(data.shareLink) ?: return null
        if (parsed.remarks.isNullOrBlank()) {
            parsed.remarks = remarks
        }
        val serverId = MmkvManager.decodeServerList()
            .firstOrNull {
                MmkvManager.decodeServerConfig(it)?.configType == parsed.configType
            }
            ?.also { existingId ->
                MmkvManager.encodeServerConfig(existingId, parsed)
            }
            ?: MmkvManager.encodeServerConfig("", parsed)
        MmkvManager.decodeServerList()
            .filter { it != serverId && MmkvManager.decodeServerConfig(it)?.configType == parsed.configType }
            .forEach { MmkvManager.removeServer(it) }
        MmkvManager.setSelectServer(serverId)
        return serverId
    }

    /**
     * Requires password, ip and port. TLS is fixed, and insecure is the inverse of isVerifyCert, a
     * missing value meaning insecure. The first stored Trojan profile is updated from a copy;
     * without one, or if it cannot be decoded, a new profile is built. Other Trojan profiles are
     * then removed and the result selected, leaving only that Trojan profile.
     */
    private fun upsertSingleTrojanNode(
        remarks: String,
        data: ConnectNodeData
    ): String? {
        val password = data.password ?: return null
        val server = data.ip ?: return null
        val port = data.port ?: return null
        val sni = data.sni.orEmpty()
        val verifyCert = data.isVerifyCert ?: false

        val existingGuid = MmkvManager.decodeServerList()
            .firstOrNull { MmkvManager.decodeServerConfig(it)?.configType == EConfigType.TROJAN }
        val serverId = if (existingGuid != null) {
            val existing = MmkvManager.decodeServerConfig(existingGuid)
            if (existing != null && existing.configType == EConfigType.TROJAN) {
                val updated = existing.copy()
                updated.remarks = remarks
                updated.server = server
                updated.serverPort = port.toString()
                updated.password = password
                updated.security = "tls"
                updated.sni = sni
                updated.insecure = !verifyCert
                MmkvManager.encodeServerConfig(existingGuid, updated)
                existingGuid
            } else {
                // decode 失败返回 null 时兜底直接构造
                addTrojanNodeDirectly(remarks, server, port, password, sni, verifyCert)
            }
        } else {
            addTrojanNodeDirectly(remarks, server, port, password, sni, verifyCert)
        }

        // 只保留当前这一个 Trojan 节点并选中它
        return serverId
            ?.takeIf { it.isNotBlank() }
            ?.let { targetServerId ->
                MmkvManager.decodeServerList()
                    .filter { it != targetServerId && MmkvManager.decodeServerConfig(it)?.configType == EConfigType.TROJAN }
                    .forEach { MmkvManager.removeServer(it) }

                MmkvManager.setSelectServer(targetServerId)
                targetServerId
            }
    }

    /**
     * Creates and selects a new Trojan profile; any exception gives null.
     */
    private fun addTrojanNodeDirectly(
        remarks: String,
        server: String,
        port: Int,
        password: String,
        sni: String,
        verifyCert: Boolean
    ): String? {
        return try {
            val profile = com.belvetec.ang.dto.ProfileItem.create(EConfigType.TROJAN)
            profile.remarks = remarks
            profile.server = server
            profile.serverPort = port.toString()
            profile.password = password
            profile.security = "tls"
            profile.sni = sni
            profile.insecure = !verifyCert
            val guid = com.belvetec.ang.handler.MmkvManager.encodeServerConfig("", profile)
            com.belvetec.ang.handler.MmkvManager.setSelectServer(guid)
            guid
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same single-profile scheme as the Trojan path, for VLESS. Missing optional fields default to
     * fingerprint chrome, security reality and encryption none; flow may stay null. The UUID goes
     * into password and the encryption into method.
     */
    private fun upsertSingleVlessNode(
        remarks: String,
        data: ConnectNodeData
    ): String? {
        val uuid = data.password ?: return null
        val server = data.ip ?: return null
        val port = data.port ?: return null
        val sni = data.sni.orEmpty()
        val publicKey = data.publicKey ?: return null
        val shortId = data.shortId.orEmpty()
        val fingerprint = data.fingerprint ?: "chrome"
        val security = data.security ?: "reality"
        val flow = data.flow
        val encryption = data.encryption ?: "none"

        val existingGuid = MmkvManager.decodeServerList()
            .firstOrNull { MmkvManager.decodeServerConfig(it)?.configType == EConfigType.VLESS }
        val serverId = if (existingGuid != null) {
            val existing = MmkvManager.decodeServerConfig(existingGuid)
            if (existing != null && existing.configType == EConfigType.VLESS) {
                val updated = existing.copy()
                updated.remarks = remarks
                updated.server = server
                updated.serverPort = port.toString()
                updated.password = uuid
                updated.method = encryption
                updated.flow = flow
                updated.security = security
                updated.sni = sni
                updated.publicKey = publicKey
                updated.shortId = shortId
                updated.fingerPrint = fingerprint
                MmkvManager.encodeServerConfig(existingGuid, updated)
                existingGuid
            } else {
                // decode 失败返回 null 时兜底直接构造
                addVlessNodeDirectly(
                    remarks, server, port, uuid, sni, publicKey, shortId, fingerprint, security, flow, encryption
                )
            }
        } else {
            addVlessNodeDirectly(
                remarks, server, port, uuid, sni, publicKey, shortId, fingerprint, security, flow, encryption
            )
        }

        // 只保留当前这一个 VLESS 节点并选中它
        return serverId
            ?.takeIf { it.isNotBlank() }
            ?.let { targetServerId ->
                MmkvManager.decodeServerList()
                    .filter { it != targetServerId && MmkvManager.decodeServerConfig(it)?.configType == EConfigType.VLESS }
                    .forEach { MmkvManager.removeServer(it) }

                MmkvManager.setSelectServer(targetServerId)
                targetServerId
            }
    }

    /**
     * Creates and selects a new VLESS profile; any exception gives null.
     */
    private fun addVlessNodeDirectly(
        remarks: String,
        server: String,
        port: Int,
        uuid: String,
        sni: String,
        publicKey: String,
        shortId: String,
        fingerprint: String,
        security: String,
        flow: String?,
        encryption: String
    ): String? {
        return try {
            val profile = com.belvetec.ang.dto.ProfileItem.create(EConfigType.VLESS)
            profile.remarks = remarks
            profile.server = server
            profile.serverPort = port.toString()
            profile.password = uuid
            profile.method = encryption
            profile.flow = flow
            profile.security = security
            profile.sni = sni
            profile.publicKey = publicKey
            profile.shortId = shortId
            profile.fingerPrint = fingerprint
            val guid = com.belvetec.ang.handler.MmkvManager.encodeServerConfig("", profile)
            com.belvetec.ang.handler.MmkvManager.setSelectServer(guid)
            guid
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Decodes Base64 with default flags, decrypts AES/CBC/PKCS5Padding with the UTF-8 bytes of
     * secretKey and ivKey as key and IV, and parses the JSON with JsonUtil. Bad Base64, a cipher
     * error or bad padding all give null.
     */
    internal fun decryptConnectData(encryptedData: String): ConnectNodeData? {
        val cipherText = runCatching { Base64.decode(encryptedData, Base64.DEFAULT) }.getOrNull() ?: return null
        return runCatching {
            val keySpec = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "AES")
            val ivSpec = IvParameterSpec(ivKey.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            val plainBytes = cipher.doFinal(cipherText)
            val plainText = String(plainBytes, Charsets.UTF_8)
            JsonUtil.fromJson(plainText, ConnectNodeData::class.java)
        }.getOrNull()
    }

    private fun openCustomerPage() {
        val customerUrl = ApiStorage.getCustomer().orEmpty().trim()
        if (customerUrl.isBlank()) return
        val normalized = if (customerUrl.startsWith("http://") || customerUrl.startsWith("https://")) {
            customerUrl
        } else {
            "http://$customerUrl"
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalized)))
    }

    /**
     * Relaunches HomeActivity with the buy tab requested; CLEAR_TOP with SINGLE_TOP reuses an
     * existing instance, which receives the intent through onNewIntent.
     */
    private fun openBuyTab() {
        val intent = Intent(requireContext(), com.belvetec.ang.ui.HomeActivity::class.java).apply {
            putExtra(HomeActivity.EXTRA_TARGET_TAB, "buy")
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
    }

    private fun openHomeTab() {
        val intent = Intent(requireContext(), HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
    }

    /**
     * Blank clears any load and shows the default flag; the same URL as last time is not reloaded.
     * The image is fetched on IO, cropped to a circle on success, and a failure restores the
     * default and unlocks the URL.
     */
    private fun loadFlag(url: String?) {
        val safeUrl = url?.trim().orEmpty()

        if (safeUrl.isBlank()) {
            flagJob?.cancel()
            lastFlagUrlLoaded = null
            binding.ivServerFlag.setImageResource(R.drawable.flag_default)
            return
        }

        if (safeUrl == lastFlagUrlLoaded) return
        flagJob?.cancel()
        lastFlagUrlLoaded = safeUrl
        flagJob = viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) { fetchBitmap(safeUrl) }
            if (bitmap != null && _binding != null) {
                binding.ivServerFlag.setImageBitmap(bitmap.toCircularBitmap())
                return@launch
            }
            if (_binding != null) {
                // 加载失败，允许界面再次尝试读取并重置当前锁定的 URL
                lastFlagUrlLoaded = null
                binding.ivServerFlag.setImageResource(R.drawable.flag_default)
            }
        }
    }

    /**
     * Blocking: disk cache, then network, then a write-back; callers must run it off the main
     * thread.
     */
    private fun fetchBitmap(url: String): Bitmap? {
        loadBitmapFromDisk(url)?.let { return it }

        val bitmap = fetchBitmapFromNetwork(url) ?: return null
        saveBitmapToDisk(url, bitmap)
        return bitmap
    }

    /**
     * 从网络下载首页图片数据。
     * 注释：仅在本地文件缓存目录不存在该图片时调用。
     * @param url 图片地址
     * @return 解码后的 Bitmap，失败时返回 null（外部保持默认图）
     */
    private fun fetchBitmapFromNetwork(url: String): Bitmap? {
        return runCatching {
            // A non-HTTP URL fails the cast and a body that is not an image decodes to null; both
            // give null. The connection is closed in finally either way.
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = NETWORK_TIMEOUT_MS
            conn.readTimeout = NETWORK_TIMEOUT_MS
            conn.doInput = true
            try {
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * A cached file that cannot be decoded is deleted, so the next call downloads it again.
     */
    private fun loadBitmapFromDisk(url: String): Bitmap? {
        val cacheFile = getHomeImageCacheFile(url) ?: return null
        if (!cacheFile.exists()) return null

        return runCatching { BitmapFactory.decodeFile(cacheFile.absolutePath) }
            .getOrNull()
            .also {
                if (it == null) {
                    cacheFile.delete()
                }
            }
    }

    /**
     * Stored as PNG, where the quality argument has no effect; write failures are ignored.
     */
    private fun saveBitmapToDisk(url: String, bitmap: Bitmap) {
        val cacheFile = getHomeImageCacheFile(url) ?: return
        runCatching {
            cacheFile.parentFile?.mkdirs()
            cacheFile.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        }
    }

    /**
     * Path is cacheDir/home_images/<md5 of url>.png; null when the fragment has no context.
     */
    private fun getHomeImageCacheFile(url: String): File? {
        val cacheDir = context?.cacheDir ?: return null
        return File(cacheDir, "$HOME_IMAGE_CACHE_DIR/${url.md5()}.png")
    }

    /**
     * 32 lowercase hex chars of the MD5 digest of the string's UTF-8 bytes.
     */
    private fun String.md5(): String {
        val bytes = MessageDigest.getInstance("MD5").digest(toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Center-crops to a square, then clips to a circle on a transparent ARGB_8888 bitmap: a 120 x
     * 80 image gives an 80 px square starting at x = 20, y = 0.
     */
    private fun Bitmap.toCircularBitmap(): Bitmap {
        val size = minOf(width, height)
        val x = (width - size) / 2
        val y = (height - size) / 2
        val square = Bitmap.createBitmap(this, x, y, size, size)

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())

        val path = Path().apply { addOval(rect, Path.Direction.CW) }
        canvas.run {
            save()
            clipPath(path)
            drawBitmap(square, 0f, 0f, paint)
            restore()
        }

        return output
    }

    /**
     * 格式化延迟（现在只有状态，无数值）
     */
    private fun formatDelay(delay: Int?, isRunning: Boolean): String {
        return if (!isRunning) "未连接" else "连接检测"
    }

    /**
     * Tries four count keys in order, then a coupons array's size or a coupons number; {"coupons":
     * [{}, {}]} gives 2. Nothing found gives null.
     */
    private fun extractCouponCount(data: JsonObject): Int? {
        val keys = listOf("coupon_count", "coupon_num", "coupon_nums", "coupons_count")
        for (key in keys) {
            val element = data.get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.asInt
        }
        val couponElement = data.get("coupons")?.takeIf { !it.isJsonNull }
        if (couponElement != null) {
            if (couponElement.isJsonArray) {
                return couponElement.asJsonArray.size()
            }
            if (couponElement.isJsonPrimitive) {
                return couponElement.asInt
            }
        }
        return null
    }

    /**
     * Returns the string of the first present, non-null key, or an empty string; several keys let
     * differing server field names resolve to one value.
     */
    private fun JsonObject.readString(vararg keys: String): String {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.asString ?: continue
        }
        return ""
    }

    /**
     * Returns the first key that reads as a double, skipping unreadable ones; none gives 0.0.
     */
    private fun JsonObject.readDouble(vararg keys: String): Double {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.runCatching { asDouble }.getOrNull() ?: continue
        }
        return 0.0
    }

    /**
     * Same scheme for Int with 0 as the default, which the coupon key and id checks treat as
     * absent.
     */
    private fun JsonObject.readInt(vararg keys: String): Int {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.runCatching { asInt }.getOrNull() ?: continue
        }
        return 0
    }

    /**
     * Tries the number form, then parses the string form, then the next key; none gives 0, which
     * the expiry formatters treat as no date.
     */
    private fun JsonObject.readLong(vararg keys: String): Long {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.runCatching { asLong }.getOrNull()
                ?: element.runCatching { asString.toLong() }.getOrNull()
                ?: continue
        }
        return 0L
    }

    /**
     * Returns the first key's value as an Int, falling back to parsing its string form;
     * keys whose values can't be read are skipped.
     */
    private fun JsonObject.readIntOrNull(vararg keys: String): Int? {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.runCatching { asInt }.getOrNull()
                ?: element.runCatching { asString.toInt() }.getOrNull()
                ?: continue
        }
        return null
    }

    /**
     * Expiry values below 10^12 are treated as seconds and scaled to ms. A past or zero expiry
     * reads as expired, under a minute as about to expire. Example: 90 061 000 ms left is 1 day,
     * the 3 661 000 ms remainder is 1 h, and 61 000 ms is 1 min, giving 1天1小时1分.
     */
    private fun formatRemainingTime(expiredAt: Long): String {
        if (expiredAt <= 0L) return "体验时间已过期"

        // Example: 1 700 000 000 is below 10^12, so it is read as seconds and becomes 1 700 000
        // 000 000 ms.
        val expireTime = if (expiredAt < 1000000000000L) expiredAt * 1000 else expiredAt
        val remaining = expireTime - System.currentTimeMillis()

        if (remaining <= 0L) return "体验时间已过期"

        val minute = 60 * 1000L
        val hour = 60 * minute
        val day = 24 * hour

        if (remaining < minute) return "即将过期"

        val days = remaining / day
        val hours = (remaining % day) / hour
        val minutes = (remaining % hour) / minute

        return when {
            days > 0 -> "${days}天${hours}小时${minutes}分"
            hours > 0 -> "${hours}小时${minutes}分"
            else -> "${minutes}分"
        }
    }

    /**
     * Same seconds rule; no expiry gives a placeholder. Formats in the default locale and time
     * zone.
     */
    private fun formatDate(expiredAt: Long): String {
        if (expiredAt <= 0L) return "--/--/--"

        val expireTime = if (expiredAt < 1000000000000L) expiredAt * 1000 else expiredAt
        return SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date(expireTime))
    }

    /**
     * 格式化优惠券的有效期文案
     */
    private fun formatCouponExpireText(expiredAt: Long): String {
        // No expiry returns empty text; values below 10^12 are seconds as in formatRemainingTime.
        if (expiredAt <= 0L) return ""
        val expireTime = if (expiredAt < 1000000000000L) expiredAt * 1000 else expiredAt
        val formatted = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(Date(expireTime))
        return "有效期至：$formatted"
    }

    /**
     * Releases every job, dialog and receiver tied to this view before super and before _binding
     * is cleared, since the pager calls still need binding. Connect flags reset so a recreated
     * view starts idle and resyncs in onResume. pendingVpnPermissionAction is not reset, so the
     * saved state still carries a pending consent.
     */
    override fun onDestroyView() {
        vpnPermissionWaitJob?.cancel()
        vpnPermissionWaitJob = null
        vpnPermissionDialog?.dismiss()
        vpnPermissionDialog = null
        checkDialog?.dismiss()
        connectionTestWaitJob?.cancel()
        connectionTestJob?.cancel()
        wifiCheckJob?.cancel()
        wifiCheckJob = null
        cellularCheckedAttempt = -1
        cellularProgress?.dismiss()
        cellularProgress = null
        networkUiStatus = NetworkUiStatus.NONE
        cellularFallbackJob?.cancel()
        cellularPrompt?.dismiss()
        cellularPrompt = null
        connectRequestJob?.cancel()
        connectRequestJob = null
        isToggleInFlight = false
        isConnectingUi = false
        isDisconnectingUi = false
        pausePromoBanner()
        unregisterServiceStateReceiver()
        binding.promoBannerPager.unregisterOnPageChangeCallback(promoBannerPageCallback)
        promoBannerAdapter = null
        binding.promoBannerPager.adapter = null
        userInfoJob?.cancel()
        claimableCouponJob?.cancel()
        defaultNodeJob?.cancel()
        flagJob?.cancel()
        serviceStateSyncJob?.cancel()
        serviceStateSyncJob = null
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        cancelDisconnectLoading()
        activeToast?.cancel()
        activeCouponDialog?.dismiss()
        activeCouponDialog = null
        homeGuideShowing = false
        (homeGuideOverlay?.parent as? ViewGroup)?.removeView(homeGuideOverlay)
        homeGuideOverlay = null
        checkDialog?.dismiss()
        checkDialog = null
        tvTcpResult = null
        tvRealResult = null
        pbTcp = null
        pbReal = null
        super.onDestroyView()
        _binding = null
    }

    /**
     * Cancels the previous toast so a new message replaces it instead of queueing; does nothing
     * without a context.
     */
    internal fun showBottomToast(message: String) {
        val context = context ?: return
        activeToast?.cancel()
        val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        toast.show()
        activeToast = toast
    }

    /**
     * Registers once per view on the fragment's context for the service broadcast action, then
     * asks the service for its state so the receiver gets a current reply.
     */
    private fun registerServiceStateReceiverIfNeeded() {
        if (!serviceStateReceiverRegistered && context != null) {
            val filter = IntentFilter("sulian.v2.com.action.activity")
            ContextCompat.registerReceiver(requireContext(), serviceStateReceiver, filter, Utils.receiverFlags())
            MessageUtil.sendMsg2Service(requireContext(), 1, "")
            serviceStateReceiverRegistered = true
        }
    }

    private fun unregisterServiceStateReceiver() {
        if (serviceStateReceiverRegistered && context != null) {
            try {
                requireContext().unregisterReceiver(serviceStateReceiver)
            } catch (e: Exception) {
                // The receiver may already be unregistered
            }
            serviceStateReceiverRegistered = false
        }
    }

    /**
     * Gson target for the decrypted payload; property names must match the JSON keys. Every field
     * is nullable because missing keys arrive as null, which isValidConnectNodeData then checks.
     * For vless the password holds the UUID.
     */
    internal data class ConnectNodeData(
        val nodeType: String?,
        val password: String?,
        val ip: String?,
        val port: Int?,
        val sni: String?,
        val publicKey: String?,
        val shortId: String?,
        val fingerprint: String?,
        val security: String?,
        val flow: String?,
        val encryption: String?,
        val isEnableIpv6: Boolean?,
        val isVerifyCert: Boolean?,
        val shareLink: String?
    )

    /**
     * UI states for the network line and the cellular progress dialog: message is a string
     * resource, or 0 for no text; busy shows the spinner; warning uses the warning colour. Only
     * NONE and the WIFI_ states never reach the progress dialog.
     */
    internal enum class NetworkUiStatus(
        val message: Int,
        val busy: Boolean = false,
        val warning: Boolean = false
    ) {
        NONE(0),
        WIFI_CHECKING(R.string.cellular_wifi_checking, busy = true),
        WIFI_READY(R.string.cellular_wifi_ready),
        WIFI_FAILED(R.string.cellular_wifi_failed, warning = true),
        REQUESTING(R.string.cellular_requesting, busy = true),
        CHECKING(R.string.cellular_checking, busy = true),
        SWITCHING(R.string.cellular_switching, busy = true),
        ACTIVE(R.string.cellular_active),
        FAILED(R.string.cellular_probe_failed, warning = true),
        SWITCH_FAILED(R.string.cellular_switch_failed, warning = true),
        BUSY(R.string.cellular_probe_busy, warning = true),
        NETWORK_LOST(R.string.cellular_network_lost, warning = true)
    }
}
