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

class HomeFragment : Fragment() {
    private enum class VpnPermissionAction {
        NONE,
        CONNECT_NODE
    }

    internal var _binding: FragmentHomeBinding? = null

    private var isConnectingUi = false
    internal var isDisconnectingUi = false
    internal var isRunningUi = false
    internal var isToggleInFlight = false  // 防止重复点击守卫
    private var connectRequestJob: Job? = null
    private var connectTimeoutJob: Job? = null
    internal var connectAttemptId = 0
    private var faultedConnectAttemptId = 0
    private var vpnPermissionDialog: AlertDialog? = null
    private var pendingVpnPermissionAction = VpnPermissionAction.NONE
    private var vpnPermissionWaitJob: Job? = null
    private var vpnPermissionRequestedAt = 0L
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
    private var lastFlagUrlLoaded: String? = null
    private var serviceStateSyncJob: Job? = null
    private var serviceStateReceiverRegistered = false
    internal var checkDialog: Dialog? = null
    private var wifiCheckJob: Job? = null
    private var promoBannerAdapter: PromoBannerAdapter? = null
    private var promoBannerJob: Job? = null
    // Bitmap 解码缓存
    private val promoBannerBitmapCache = mutableMapOf<String, Bitmap>()
    internal var cellularEpoch = 0
    private var cellularPrompt: Dialog? = null
    private var cellularProgress: CellularProgressDialog? = null
    private var cellularFallbackJob: Job? = null
    internal var networkUiStatus = NetworkUiStatus.NONE
    internal var cellularOfferAttempt = -1
    private var cellularCheckedAttempt = -1
    internal var connectionTestGeneration = 0
    private var diagnosticAttemptId = ""
    private var diagnosticStartedAt = 0L
    internal var diagnosticNodeType: String? = null
    private var disconnectLoadingJob: Job? = null
    private var connectionTestJob: Job? = null
    private var connectionTestWaitJob: Job? = null
    private var connectionTestNetworkHandle: Long? = null
    private var connectionTestMobileHandle = 0L
    private val pendingClaimableCoupons = mutableListOf<JsonObject>()
    private var claimableCouponJob: Job? = null
    private var rewardNoticeShowing = false
    internal var claimingCoupon = false
    internal var claimingRewardNoticeCoupon = false
    internal var activeCouponDialog: CouponRewardDialog? = null
    private var rewardNoticeClaimKey: String? = null
    internal val skippedClaimableCouponKeys = mutableSetOf<String>()
    internal val claimedClaimableCouponKeys = mutableSetOf<String>()
    private var updateNoticeShowing = false
    private var pendingAndroidUpdate: String? = null
    private var pendingAndroidVersion: Int? = null
    private var pendingAndroidNote: String? = null
    private var androidUpdateClosedThisHomeVisit = false
    private var activeToast: Toast? = null
    private var homeGuideOverlay: HomeGuideOverlayView? = null
    private var homeGuideShowing = false

    private val binding get() = _binding!!

    /**
     * The pending action is cleared before any check, so a repeated or late result cannot start a
     * second connect. The owner and node snapshots taken at request time must still match.
     * Otherwise the user is told to reconnect rather than connecting on changed credentials.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val action = pendingVpnPermissionAction
        pendingVpnPermissionAction = VpnPermissionAction.NONE
        vpnPermissionWaitJob?.cancel()
        if (action == VpnPermissionAction.NONE || _binding == null) return@registerForActivityResult
        if (vpnPermissionOwner != permissionOwner() || vpnPermissionNode != ApiStorage.getNodeId()) {
            finishConnectAttempt()
            applyRunningState(false)
            showBottomToast("账号或节点已变更，请重新连接")
            return@registerForActivityResult
        }
        // VpnService.prepare returns null once consent is granted. If the check itself throws,
        // that counts as not prepared, and check_failed in the log records it.
        val prepareResult = runCatching { VpnService.prepare(requireContext()) == null }
        val prepared = prepareResult.getOrDefault(false)
        reportUserEventLog(
            "VPN授权",
            "result=${result.resultCode};prepared=$prepared;check_failed=${prepareResult.isFailure}"
        )
        if (prepared) connectFromHomeInternal() else showVpnPermissionIncomplete()
    }

    /**
     * Walks at most three links of the cause chain, outermost first. Whitespace is collapsed and
     * "|" becomes "/", each message is capped at 700 characters and the joined text at 1600. For
     * example, an IllegalStateException "bad  state" caused by an IOException with no message
     * gives "service_start_exception_IllegalStateException:bad state <- IOException".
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a permission request that was in flight when the fragment was recreated. The
        // result callback then still knows to connect and can compare the saved owner and node.
        if (savedInstanceState?.getBoolean("vpn_permission_pending", false) == true) {
            pendingVpnPermissionAction = VpnPermissionAction.CONNECT_NODE
            vpnPermissionRequestedAt = savedInstanceState.getLong("vpn_permission_requested_at", 0L)
            vpnPermissionOwner = savedInstanceState.getString("vpn_permission_owner").orEmpty()
            vpnPermissionNode = savedInstanceState.getInt("vpn_permission_node", 0)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only CONNECT_NODE is persisted, as a boolean. NONE is implied when the flag is absent.
        outState.putBoolean("vpn_permission_pending", pendingVpnPermissionAction == VpnPermissionAction.CONNECT_NODE)
        outState.putLong("vpn_permission_requested_at", vpnPermissionRequestedAt)
        outState.putString("vpn_permission_owner", vpnPermissionOwner)
        outState.putInt("vpn_permission_node", vpnPermissionNode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Resets every connecting flag first so the UI shows disconnected. Any earlier dialog is
     * dismissed, so only one of these dialogs is ever shown.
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
                    // The guard is set before connecting so a second tap on a stale dialog is
                    // ignored.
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
     * Only a SHA-256 hex digest of the token is kept and written to saved state, never the token
     * itself. A missing token is hashed as empty.
     */
    private fun permissionOwner(): String {
        val token = ApiStorage.getToken().orEmpty()
        return MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private val serviceStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // intent 为空时 key 为 null
            val key = intent?.getIntExtra("key", 0)
            when {
                // Both 11 and 31 mark the service as running. Only 31 records the last connected
                // node and stops the pending Wi-Fi and cellular fallback checks.
                key == 11 || key == 31 -> {
                    if (intent?.getIntExtra("key", 0) == 31) {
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
                key == 12 || key == 41 -> {
                    // A stop event is ignored while a connect is in progress, unless that attempt
                    // has already faulted. This keeps it from resetting the UI of a newer attempt.
                    if (!isConnectingUi || isCurrentConnectAttemptFaulted()) {
                        finishConnectAttempt()
                        applyRunningState(false)
                    }
                }
                key == 32 -> {
                    // Without a "content" extra a generic reason is used, so failure handling
                    // always has a non-null reason.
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
            // With one banner or none there is no indicator to move. The adapter position is
            // mapped back to the real banner index.
            if (adapter.itemCount > 1) {
                val realPosition = getRealPromoBannerPosition(position, adapter.itemCount)
                updatePromoBannerIndicator(realPosition, adapter.itemCount)
            }
        }
    }

    private companion object {
        const val PROMO_BANNER_INTERVAL_MS = 4000L  // 轮播间隔
        const val PROMO_BANNER_SCROLL_DURATION_MS = 800L  // 滚动时长
        const val DISCONNECT_LOADING_DELAY_MS = 500L
        const val HOME_GUIDE_LOG_TYPE = 1
        /**
         * Kept in the companion object, so it is shared by all instances for the life of the
         * process rather than one fragment.
         */
        var androidUpdateSkipDateInSession: String? = null
    }

    private val routingTabKey: String = "home_routing_tab"
    private var activeRoutingIndex = 0

    private val secretKey: String = "YOUR_SECRET_KEY"

    private val ivKey: String = "YOUR_IV"

}
