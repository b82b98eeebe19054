package com.belvetec.ang.ui.fragments

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.network.A456AppsCloudApi
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.widget.CouponRewardDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws a NullPointerException whenever _binding is null, so callers that may run after the
     * view is gone check _binding first.
     */
    private val binding get() = _binding!!
    private var userInfoJob: Job? = null
    private var claimableCouponJob: Job? = null
    private val pendingClaimableCoupons = mutableListOf<JsonObject>()
    private val skippedClaimableCouponKeys = mutableSetOf<String>()
    private val claimedClaimableCouponKeys = mutableSetOf<String>()
    private var activeCouponDialog: CouponRewardDialog? = null
    private var claimingCoupon = false
    private var homeGuideShowing = false
    private var updateNoticeShowing = false
    private var pendingAndroidVersion: Int? = null
    private var pendingAndroidUpdate: String? = null
    private var pendingAndroidNote: String? = null
    private var rewardNoticeShowing = false
    private var rewardNoticeClaimKey: String? = null

    private companion object

    fun refreshUserInfo() {
        // Cancels the earlier request so a slower, older response cannot overwrite newer stored
        // data or UI.
        userInfoJob?.cancel()
        // viewLifecycleOwner throws if there is no view, so this must only be called while the
        // view exists.
        userInfoJob = viewLifecycleOwner.lifecycleScope.launch {
            // 执行网络请求
            val response = withContext(Dispatchers.IO) {
                A456AppsCloudApi.requestUserInfo()
            }

            // 解析数据
            val json = response.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return@launch

            // --- 1. 提取数据 ---
            val email = json.get("email")?.takeUnless { it.isJsonNull }?.asString
            val balance = json.get("balance")?.takeUnless { it.isJsonNull }?.let {
                // Accepts the balance as a JSON number or as a numeric string; anything else
                // leaves it null.
                runCatching { it.asDouble }.getOrNull() ?: runCatching { it.asString.toDouble() }.getOrNull()
            }
            val totalTeam = json.get("total_team")?.takeUnless { it.isJsonNull }?.asInt
            val couponCount = extractCouponCount(json)
            val vipLevel = json.get("vip_level")?.takeUnless { it.isJsonNull }?.asInt ?: 0
            val expiredAt = json.get("expired_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
            val sourceType = json.get("source_type")?.takeUnless { it.isJsonNull }?.asInt ?: 1
            val paidVipLevel = json.get("paid_vip_level")?.takeUnless { it.isJsonNull }?.asInt ?: 0
            val paidExpiredAt = json.get("paid_expired_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
            val trialVipLevel = json.get("trial_vip_level")?.takeUnless { it.isJsonNull }?.asInt ?: 0
            val trialExpiredAt = json.get("trial_expired_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
            val identity = json.get("identity")?.takeUnless { it.isJsonNull }?.asInt
            val inviteCode = json.get("invite_code")?.takeUnless { it.isJsonNull }?.asString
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
            // Kept on the fragment so showNextHomeDialog can still show the update notice later if
            // another dialog blocks it now.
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

    private fun fetchClaimableCoupon() {
        // No fetch while a claim runs or a dialog is up, because the result could not be shown
        // anyway.
        if (_binding == null || !isAdded || isHidden || claimingCoupon || hasBlockingHomeDialog()) return
        claimableCouponJob?.cancel()
        claimableCouponJob = viewLifecycleOwner.lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                A456AppsCloudApi.requestClaimableCoupon()
            }
            if (response.code != 200) return@launch
            maybeShowClaimableCoupon(response.data)
        }
    }

    private fun maybeShowClaimableCoupon(element: JsonElement?) {
        if (_binding == null || !isAdded || claimingCoupon) return
        // The response may hold one coupon object or an array; non-object array items are dropped.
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
            // Coupons without a key are ignored, as are ones already skipped, claimed or queued,
            // so none is shown twice.
            if (key.isBlank()) return@forEach
            if (key in skippedClaimableCouponKeys || key in claimedClaimableCouponKeys) return@forEach
            if (pendingClaimableCoupons.any { buildClaimableCouponKey(it) == key }) return@forEach
            pendingClaimableCoupons.add(coupon)
        }
        showNextHomeDialog()
    }

    fun onHomeDialogSlotAvailable() {
        if (_binding == null || !isAdded || isHidden) return
        showNextHomeDialog()
        // Asks the server for more coupons only once nothing is showing and the queue is empty.
        if (!hasBlockingHomeDialog() && pendingClaimableCoupons.isEmpty()) {
            fetchClaimableCoupon()
        }
    }

    private fun showNextHomeDialog() {
        if (_binding == null || !isAdded || isHidden) return
        if (claimingCoupon) return
        // The guide goes first; this returns true while it is showing, so the steps below wait for
        // it.
        if (showHomeGuideIfNeeded()) return
        if (hasBlockingHomeDialog()) return
        // Priority after the guide: update notice, then queued coupons, one dialog per call.
        if (showAndroidUpdateNoticeIfNeeded(pendingAndroidVersion, pendingAndroidUpdate, pendingAndroidNote)) return
        val coupon = pendingClaimableCoupons.firstOrNull() ?: return
        val key = buildClaimableCouponKey(coupon)
        if (key.isBlank()) {
            // Drops a keyless head so it cannot stall the queue; the next coupon waits for the
            // next call.
            pendingClaimableCoupons.removeAt(0)
            return
        }
        val rewardVipLevel = coupon.readInt("reward_vip_level")
        val rewardDays = coupon.readInt("reward_days")
        // The trial notice appears once per coupon key; when it finishes, the coupon dialog opens
        // directly.
        if (rewardVipLevel == 2 && rewardDays > 0 && rewardNoticeClaimKey != key) {
            rewardNoticeClaimKey = key
            showTrialRewardNotice(rewardDays) {
                showClaimableCouponDialog(coupon)
            }
            return
        }
        showClaimableCouponDialog(coupon)
    }

    private fun hasBlockingHomeDialog(): Boolean {
        val homeActivity = activity as? HomeActivity
        // When the host is not a HomeActivity, the system notice counts as not showing.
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
        if (ApiStorage.isHomeGuideShown) return false
        if (homeGuideShowing) return true

        val root = activity?.window?.decorView as? ViewGroup ?: return false
        // Posted so it runs after the current layout pass; the state is checked again because
        // several posts may queue before the first one runs.
        root.post {
            if (ApiStorage.isHomeGuideShown || homeGuideShowing) return@post
            homeGuideShowing = true
            var overlayView: View? = null
            // lateinit lets the step refer to itself from the dot's click handler.
            lateinit var showTapHintStep: () -> Unit

            fun closeGuide() {
                overlayView?.let { root.removeView(it) }
                overlayView = null
                // Marks the guide as shown even when it closes early, so it is never retried.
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
                    // Without an anchor the guide ends at once instead of showing an overlay with
                    // nothing to point at.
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
        return true
    }

}
