package com.belvetec.ang.ui.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.belvetec.ang.databinding.FragmentHomeBinding
import com.belvetec.ang.network.ApiClient
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.ClaimCouponRequest
import com.belvetec.ang.network.GuideLogTriggerRequest
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.widget.CouponRewardDialog
import com.belvetec.ang.ui.widget.HomeGuideOverlayView
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    private var activeCouponDialog: CouponRewardDialog? = null
    private var androidUpdateClosedThisHomeVisit = false
    private var claimingCoupon = false
    private var claimingRewardNoticeCoupon = false
    private var homeGuideOverlay: HomeGuideOverlayView? = null
    private var homeGuideShowing = false
    private var rewardNoticeClaimKey: String? = null
    private var rewardNoticeShowing = false
    private var updateNoticeShowing = false
    private val pendingClaimableCoupons = mutableListOf<JsonObject>()
    private val skippedClaimableCouponKeys = mutableSetOf<String>()
    private val claimedClaimableCouponKeys = mutableSetOf<String>()

    private fun showHomeGuideOverlay(group: ViewGroup) {
        // Each guard stops a second overlay: no view, not attached, hidden, already shown once, or
        // showing now.
        if (_binding == null || !isAdded || isHidden || ApiStorage.isHomeGuideShown || homeGuideShowing) return
        (activity as? HomeActivity)?.onGuideFlowStarted()
        // The flag is saved before the overlay is attached, so the guide is never offered again,
        // even if it is left half way.
        ApiStorage.isHomeGuideShown = true
        val overlay = HomeGuideOverlayView(requireContext())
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
        // The overlay fills the whole group, and bringToFront keeps it above siblings that were
        // added earlier.
        group.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay.bringToFront()
    }

    private fun completeHomeGuide() {
        homeGuideShowing = false
        val overlay = homeGuideOverlay
        homeGuideOverlay = null
        // The overlay is removed from whatever parent it has now; if it is already detached,
        // nothing happens.
        overlay?.parent?.let { (it as? ViewGroup)?.removeView(overlay) }
        reportGuideRecord(1)
        (activity as? HomeActivity)?.onHomeGuideRewardRequested()
    }

    private fun skipHomeGuide() {
        homeGuideShowing = false
        val overlay = homeGuideOverlay
        homeGuideOverlay = null
        overlay?.parent?.let { (it as? ViewGroup)?.removeView(overlay) }
        // Skipping reports the same log type as finishing.
        reportGuideRecord(1)
        (activity as? HomeActivity)?.onHomeGuideSkipped()
    }

    private fun reportGuideRecord(logType: Int) {
        // The request is tied to the view lifecycle, and runCatching swallows any failure, so a
        // lost report is silent.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                ApiClient.gameConfigService.triggerGuideLog(
                    GuideLogTriggerRequest(
                        logType = logType
                    )
                )
            }
        }
    }

    private fun showClaimableCouponDialog(coupon: JsonObject) {
        if (_binding == null || !isAdded) return
        // While another coupon dialog is open, this coupon is not taken out of the pending queue.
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
                val key = buildClaimableCouponKey(coupon)
                if (!claimingCoupon && key.isNotBlank() && key !in claimedClaimableCouponKeys) {
                    // A cancel during a claim is not counted as a skip. Blank keys and already
                    // claimed keys are never recorded.
                    skippedClaimableCouponKeys.add(key)
                }
                activeCouponDialog = null
                if (!claimingCoupon) {
                    // While a claim is in flight, its completion path frees the dialog slot
                    // instead.
                    onHomeDialogSlotAvailable()
                }
            }
        ).apply { show() }
    }

    private fun claimHomeCoupon(coupon: JsonObject) {
        // This guards against double taps. It is reset after both success and failure.
        if (claimingCoupon) return

        val targetId = coupon.readInt("target_id")
        val campaignId = coupon.readInt("campaign_id")
        // At least one positive id is needed to build the request.
        if (targetId <= 0 && campaignId <= 0) {
            showBottomToast("卡券信息异常")
            return
        }

        claimingCoupon = true
        val couponKey = buildClaimableCouponKey(coupon)
        // This records, before the request, whether the coupon is the one tied to the reward
        // notice.
        claimingRewardNoticeCoupon = couponKey.isNotBlank() && couponKey == rewardNoticeClaimKey
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                ApiClient.activityService.claimCoupon(
                    ClaimCouponRequest(
                        targetId = targetId,
                        campaignId = campaignId
                    )
                )
            }.onSuccess { response ->
                val wasRewardNotice = claimingRewardNoticeCoupon
                claimingRewardNoticeCoupon = false
                if (wasRewardNotice && couponKey.isNotBlank()) {
                    claimedClaimableCouponKeys.add(couponKey)
                }
                // Only a reward notice claim clears rewardNoticeClaimKey. Any other claim removes
                // its key from the skipped set.
                if (wasRewardNotice && couponKey.isNotBlank() && couponKey == rewardNoticeClaimKey) {
                    rewardNoticeClaimKey = null
                } else {
                    skippedClaimableCouponKeys.remove(couponKey)
                }
                // A non-200 status shows nothing. The slot is freed only while the trial notice is
                // up.
                if (response.status != 200) {
                    if (rewardNoticeShowing) onHomeDialogSlotAvailable()
                    return@onSuccess
                }
                // Reward notice claims skip the success dialog and just free the slot.
                if (wasRewardNotice) {
                    activeCouponDialog = null
                    onHomeDialogSlotAvailable()
                    return@onSuccess
                }
                showCampaignClaimSuccess(response.data)
            }.onFailure { claimingRewardNoticeCoupon = false }
            // return@onSuccess leaves only the lambda, so this line runs on every path.
            claimingCoupon = false
        }
    }

    /**
     * target_id wins over campaign_id. For example, target_id 12 and campaign_id 5 give
     * "target:12", and neither positive gives "", which cannot be tracked.
     */
    private fun buildClaimableCouponKey(coupon: JsonObject): String {
        val targetId = coupon.readInt("target_id")
        if (targetId > 0) return "target:$targetId"
        val campaignId = coupon.readInt("campaign_id")
        if (campaignId > 0) return "campaign:$campaignId"
        return ""
    }

    private fun buildCouponRewardContent(coupon: JsonObject): CouponRewardDialog.Content {
        val recordType = coupon.readInt("use_type")
        // A use_type of 2 is shown as a discount in 折. Any other value is shown as money in 元.
        val rewardTypeName = if (recordType == 2) "折扣券" else "优惠券"
        val serialUnit = if (recordType == 2) "折" else "元"
        val serialNumberCouponName = coupon.readString("campaign_name", "activity_name")
        // The listed field names are tried as alternatives.
        val expiredAt = coupon.readLong("expired_at", "expire_at", "valid_at", "end_time")
        val couponValue = coupon.readDouble("value")
        return CouponRewardDialog.Content(
            activityTitle = serialNumberCouponName.ifBlank { "限定优惠福利" },
            subtitle = "恭喜获得1张$rewardTypeName",
            mainValue = formatCouponValue(couponValue),
            mainUnit = serialUnit,
            rewardBadgeText = rewardTypeName,
            couponName = coupon.readString("name").ifBlank { rewardTypeName },
            ruleText = coupon.readString("rule_content", "rule").ifBlank { "使用规则：购买时使用" },
            expireText = formatCouponExpireText(expiredAt)
        )
    }

    private fun showCampaignClaimSuccess(data: JsonElement?) {
        // Data that is not a JSON object shows no dialog.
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
        // An SVIP trial reward (level 2 with positive days) shows the trial notice first. The
        // coupon dialog opens only after it is confirmed.
        if (rewardVipLevel == 2 && rewardDays > 0) {
            showTrialRewardNotice(rewardDays = rewardDays, onConfirm = openCouponDialog)
        } else {
            openCouponDialog()
        }
    }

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
        // The notice cannot be dismissed by back or outside touch. With the close icon hidden,
        // only confirm leads on.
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
                // The dismiss listener also clears this flag. It is set here as well, before
                // onConfirm opens the next dialog.
                rewardNoticeShowing = false
                onConfirm()
            }
        }
        view.findViewById<ImageView>(com.belvetec.ang.R.id.btnVipSvipNoticeClose).visibility = View.GONE
        dialog.setOnDismissListener { rewardNoticeShowing = false }
        // The window is sized once shown. The width is the screen width less 60dp, for example
        // 1080 − 60×3 = 900 px at density 3, and it never drops below 1.
        dialog.setOnShowListener {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                val layoutParams = attributes
                layoutParams.dimAmount = 0.7f
                attributes = layoutParams
                val horizontalMargin = (60 * resources.displayMetrics.density).toInt()
                val width = (resources.displayMetrics.widthPixels - horizontalMargin).coerceAtLeast(1)
                setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.CENTER)
            }
        }
        dialog.show()
    }


    private fun showAndroidUpdateNoticeIfNeeded(
        versionCode: Int?,
        updateUrl: String?,
        note: String?
    ): Boolean {
        // A missing version falls back to 100, which is under the threshold, so no notice is
        // shown.
        val latestVersionCode = versionCode ?: 100
        if (latestVersionCode <= 128) return false
        if (androidUpdateClosedThisHomeVisit) return false
        // A skip recorded for today's key suppresses the notice for the rest of that day, within
        // this process.
        if (androidUpdateSkipDateInSession == todayKey()) return false
        if (updateNoticeShowing) return false

        var shown = false
        // With no context the method returns false and leaves updateNoticeShowing unchanged.
        context?.let { ctx ->
            updateNoticeShowing = true
            val dialog = Dialog(ctx, com.belvetec.ang.R.style.AndroidUpdateDialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val dialogView = layoutInflater.inflate(com.belvetec.ang.R.layout.dialog_vip_svip_notice, null)
            val horizontalMargin = (60 * resources.displayMetrics.density).toInt()
            val dialogWidth = (resources.displayMetrics.widthPixels - horizontalMargin).coerceAtLeast(1)
            // Width and height are set on the content, the window attributes and setLayout before
            // show. Animations are turned off.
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
            val card = dialogView.findViewById<View>(com.belvetec.ang.R.id.vipSvipNoticeCard)
            card.layoutParams = dialogView.findViewById<View>(com.belvetec.ang.R.id.vipSvipNoticeCard)
                .layoutParams.apply {
                    // The card is fixed at 280dp high whatever the length of the note.
                    height = (280 * resources.displayMetrics.density).toInt()
                }
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipNoticeTitle).text = "版本更新"
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipNoticeContent).text =
                note?.trim()?.takeIf { it.isNotBlank() && it != "0" } ?: "发现新版本，请更新后使用。"
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipDiffPrice).visibility = View.GONE
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipPlanPrice).visibility = View.GONE
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipExpectedPrice).visibility = View.GONE
            bindUpdateSkipButton(dialogView, dialog)
            dialogView.findViewById<TextView>(com.belvetec.ang.R.id.btnVipSvipNoticeConfirm).apply {
                text = "立即更新"
                setOnClickListener {
                    openAndroidUpdateUrl(updateUrl)
                    dialog.dismiss()
                }
            }
            // Every dismissal clears the flag, whether from a button, back or an outside touch.
            dialog.setOnDismissListener { updateNoticeShowing = false }
            dialog.show()
            shown = true
        }
        return shown
    }

    companion object {
        /**
         * Being held in the companion, this outlives fragment instances but not the process.
         */
        private var androidUpdateSkipDateInSession: String? = null
    }
}
