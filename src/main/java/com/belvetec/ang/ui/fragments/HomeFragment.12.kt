package com.belvetec.ang.ui.fragments

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.belvetec.ang.R
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.ui.CellularProgressDialog
import com.belvetec.ang.ui.widget.CouponRewardDialog
import com.belvetec.ang.ui.widget.HomeGuideOverlayView
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Job

class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    private var activeCouponDialog: CouponRewardDialog? = null
    private var activeToast: Toast? = null
    private var cellularFallbackJob: Job? = null
    private var cellularProgress: CellularProgressDialog? = null
    private var cellularPrompt: Dialog? = null
    private var checkDialog: Dialog? = null
    private var claimableCouponJob: Job? = null
    private var connectRequestJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var connectionTestJob: Job? = null
    private var connectionTestWaitJob: Job? = null
    private var defaultNodeJob: Job? = null
    private var flagJob: Job? = null
    private var homeGuideOverlay: HomeGuideOverlayView? = null
    private var homeGuideShowing = false
    private var isConnectingUi = false
    private var isDisconnectingUi = false
    private var isToggleInFlight = false
    private var pbReal: ProgressBar? = null
    private var pbTcp: ProgressBar? = null
    private var promoBannerAdapter: PromoBannerAdapter? = null
    private var serviceStateReceiverRegistered = false
    private var serviceStateSyncJob: Job? = null
    private var tvRealResult: TextView? = null
    private var tvTcpResult: TextView? = null
    private var userInfoJob: Job? = null
    private var vpnPermissionDialog: AlertDialog? = null
    private var vpnPermissionWaitJob: Job? = null
    private var wifiCheckJob: Job? = null
    private var networkUiStatus = NetworkUiStatus.NONE
    private var cellularCheckedAttempt = -1
    private val serviceStateReceiver: BroadcastReceiver
    private val promoBannerPageCallback: ViewPager2.OnPageChangeCallback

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
        // A value of -1 means no cellular check has been recorded, so a recreated view cannot
        // match a stale attempt.
        cellularCheckedAttempt = -1
        cellularProgress?.dismiss()
        cellularProgress = null
        networkUiStatus = NetworkUiStatus.NONE
        cellularFallbackJob?.cancel()
        cellularPrompt?.dismiss()
        cellularPrompt = null
        connectRequestJob?.cancel()
        connectRequestJob = null
        // The toggle and progress flags are reset so that a recreated view does not start with the
        // toggle locked or a spinner state left over.
        isToggleInFlight = false
        isConnectingUi = false
        isDisconnectingUi = false
        pausePromoBanner()
        unregisterServiceStateReceiver()
        // The pager callback and adapter are detached while the binding is still valid. Clearing
        // the adapter lets the pager release its pages.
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
        // The binding is cleared only after every step above that reads it, such as the banner
        // pager calls, so the fragment holds no views once its view is destroyed.
        _binding = null
    }

    private fun showBottomToast(message: String) {
        // When the fragment is detached, the message is dropped without any error.
        val context = context ?: return
        // The previous toast is cancelled so that quick messages replace each other instead of
        // queueing.
        activeToast?.cancel()
        val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        toast.show()
        activeToast = toast
    }

    private fun registerServiceStateReceiverIfNeeded() {
        // The flag stops a second registration, and the context check avoids requireContext()
        // throwing when the fragment is detached.
        if (!serviceStateReceiverRegistered && context != null) {
            val filter = IntentFilter("sulian.v2.com.action.activity")
            ContextCompat.registerReceiver(requireContext(), serviceStateReceiver, filter, Utils.receiverFlags())
            // The service is messaged only after the receiver is registered, so a broadcast sent
            // in reply is not missed.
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
            // The flag is cleared even when unregistering threw, so a later call can register
            // again.
            serviceStateReceiverRegistered = false
        }
    }

    private companion object

    private data class ConnectNodeData(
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

    private enum class NetworkUiStatus(
        val message: Int,
        val busy: Boolean = false,
        val warning: Boolean = false
    ) {
        /**
         * A message of 0 is not a valid resource ID; it marks a status with no text to show.
         */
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

    private enum class VpnPermissionAction {
        NONE,
        CONNECT_NODE
    }
}
