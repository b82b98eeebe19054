/*
 * Runs the purchase tab: the user picks a membership plan, a payment method and optionally a
 * coupon, then pays in the browser. Plans are bound from a cached JSON first and then from
 * ApiService.rechargeList, which also refreshes that cache; payment methods come from
 * ApiService.paymentList. bindPrice recomputes the coupon label, payable price and pay button
 * whenever the plan or coupon changes. submitPay may show an upgrade notice before requestSubPay
 * creates the order and opens its pay URL. When the tab is visible again, refreshPendingOrder asks
 * ApiService.orderDetail whether that order was paid. A one-time guide overlay is added to the
 * activity's decor view.
 */
package com.belvetec.ang.ui.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.ui.CouponSelectActivity
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.widget.HomeGuideOverlayView

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Most view helpers return early when view is null, so a late callback either updates fields only
 * or does nothing.
 */
class BuyFragment : Fragment() {
    private var plans: List<PlanItem> = emptyList()
    private var payments: List<PaymentItem> = emptyList()
    /**
     * Null until plans are bound; bindPrice disables the pay button while it is null.
     */
    private var selectedPlan: PlanItem? = null
    /**
     * 0 means no method chosen; submitPay refuses any id at or below 0.
     */
    private var selectedPaymentId = 0
    private var selectedCoupon: CouponChoice? = null
    /**
     * True when the coupon screen reported no usable coupon, so the label says so instead of
     * inviting a choice.
     */
    private var noUsableCoupon = false
    /**
     * A copy of the hand-in intent, held until plans are bound; applyPendingSelection consumes it
     * once.
     */
    private var pendingSelection: Intent? = null
    /**
     * Order created by the last payment; cleared once orderDetail reports it paid.
     */
    private var pendingOrderNo: String? = null
    /**
     * Blocks a second order while subPay is in flight.
     */
    private var isPaySubmitting = false
    private var activeToast: Toast? = null
    /**
     * Guards against adding the overlay twice before it finishes.
     */
    private var buyGuideShowing = false
    private var buyGuideOverlay: HomeGuideOverlayView? = null

    private data class PlanItem(
        val id: Int,
        val name: String,
        val price: Double,
        val diffPrice: Double
    )

    private data class PaymentItem(val id: Int, val name: String)

    private data class CouponChoice(
        val id: Int,
        val name: String,
        val value: Double,
        val useType: Int,
        val ruleValue: Double
    )

    /**
     * Registered as a field initializer, as the Activity Result API requires registration before
     * the fragment is started.
     */
    private val couponLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            /**
             * Cancelling the coupon screen keeps the current coupon.
             */
            if (result.resultCode != Activity.RESULT_OK || data == null) return@registerForActivityResult
            if (data.getBooleanExtra(CouponSelectActivity.EXTRA_NO_USABLE_COUPON, false)) {
                selectedCoupon = null
                noUsableCoupon = true
            } else {
                // Missing extras fall back to id 0, value 0 and use type 1, which couponDiscount
                // treats as a fixed amount.
                selectedCoupon = CouponChoice(
                    id = data.getIntExtra(CouponSelectActivity.EXTRA_COUPON_ID, 0),
                    name = data.getStringExtra(CouponSelectActivity.EXTRA_COUPON_NAME).orEmpty(),
                    value = data.getDoubleExtra(CouponSelectActivity.EXTRA_COUPON_VALUE, 0.0),
                    useType = data.getIntExtra(CouponSelectActivity.EXTRA_COUPON_USE_TYPE, 1),
                    ruleValue = data.getDoubleExtra(CouponSelectActivity.EXTRA_COUPON_RULE_VALUE, 0.0)
                )
                noUsableCoupon = false
            }
            bindPrice()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_buy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyWindowInsets(view.findViewById(R.id.buyContent))

        view.findViewById<TextView>(R.id.tvRechargeTip).apply {
            text = ApiStorage.getRechargeTip().orEmpty()
            isVisible = text.isNotBlank()
        }
        view.findViewById<View>(R.id.buyCouponEntry).setOnClickListener { openCouponSelect() }
        view.findViewById<View>(R.id.btnPay).setOnClickListener { submitPay() }

        // Cached plans appear without waiting; fetchPlans rebinds them when fresh data arrives.
        loadCachedPlans()
        fetchPlans()
        fetchPayments()
        // Also runs with no plan, which leaves the price empty and the pay button disabled.
        bindPrice()
        maybeShowBuyGuide()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the browser: the order created there is looked up again.
        if (!isHidden && view != null) refreshPendingOrder()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A tab switched by hide and show does not get onResume, so the same refresh runs here.
        if (!hidden && view != null) {
            refreshPendingOrder()
            maybeShowBuyGuide()
        }
    }

    /**
     * HomeActivity calls this right after adding the tab, on a cold start before the view exists,
     * so the plan and coupon it hands in wait until the plans are bound.
     */
    fun applyExternalSelection(intent: Intent) {
        // Copied, so later changes to the caller's intent do not alter the stored selection.
        pendingSelection = Intent(intent)
        // Otherwise bindPlans applies it once plans arrive.
        if (view != null && plans.isNotEmpty()) applyPendingSelection()
    }

    private fun applyPendingSelection() {
        val intent = pendingSelection ?: return
        // Cleared before use so the next bindPlans does not apply it again.
        pendingSelection = null
        val planId = intent.getIntExtra(HomeActivity.EXTRA_BUY_PLAN_ID, 0)
        // The plan is selected first because selectPlan drops the coupon on a plan change; setting
        // the coupon afterwards keeps the handed-in one. An unknown plan id leaves the current
        // plan.
        plans.firstOrNull { it.id == planId }?.let { selectPlan(it) }
        // A coupon counts as handed in only when its value extra is present.
        if (intent.hasExtra(HomeActivity.EXTRA_BUY_COUPON_VALUE)) {
            selectedCoupon = CouponChoice(
                id = intent.getIntExtra(HomeActivity.EXTRA_BUY_COUPON_ID, 0),
                name = intent.getStringExtra(HomeActivity.EXTRA_BUY_COUPON_NAME).orEmpty(),
                value = intent.getDoubleExtra(HomeActivity.EXTRA_BUY_COUPON_VALUE, 0.0),
                useType = intent.getIntExtra(HomeActivity.EXTRA_BUY_COUPON_USE_TYPE, 1),
                ruleValue = intent.getDoubleExtra(HomeActivity.EXTRA_BUY_COUPON_RULE_VALUE, 0.0)
            )
            noUsableCoupon = false
        }
        bindPrice()
    }

    private fun loadCachedPlans() {
        val cached = ApiStorage.getRechargeListCache().orEmpty()
        if (cached.isBlank()) return
        // A malformed cache is ignored, and the list waits for the request.
        runCatching { JsonParser.parseString(cached) }.getOrNull()?.let { bindPlans(parsePlans(it)) }
    }

    private fun fetchPlans() {
        viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiService.rechargeList()
            // A failed request keeps the cached plans on screen.
            if (res.code != 200) return@launch
            val data = res.data ?: return@launch
            // Saved as JSON text, the form loadCachedPlans parses.
            ApiStorage.setRechargeListCache(data.toString())
            bindPlans(parsePlans(data))
        }
    }

    private fun parsePlans(data: JsonElement): List<PlanItem> = jsonList(data).map { o ->
        PlanItem(
            id = o.readInt("id"),
            name = o.readString("name"),
            price = o.readDouble("price"),
            diffPrice = o.readDouble("diff_price")
        )
    }

    private fun bindPlans(items: List<PlanItem>) {
        // Without a view nothing is stored either, so plans keeps its old value.
        val root = view ?: return
        plans = items
        val container = root.findViewById<LinearLayout>(R.id.planContainer)
        container.removeAllViews()
        items.forEach { plan ->
            val row = layoutInflater.inflate(R.layout.item_buy_plan, container, false)
            row.findViewById<TextView>(R.id.tvPlanName).text = plan.name
            row.findViewById<TextView>(R.id.tvPlanPrice).text = "¥${formatPrice(plan.price)}"
            row.setOnClickListener { selectPlan(plan) }
            container.addView(row)
        }
        root.findViewById<View>(R.id.tvPlanEmpty).isVisible = items.isEmpty()
        // The plan already chosen stays; otherwise the one that base_config names, else the first.
        val preselected = items.firstOrNull { it.id == selectedPlan?.id }
            ?: items.firstOrNull { it.id == ApiStorage.getRechareCurrent() }
            ?: items.firstOrNull()
        // Cleared first, so selectPlan sees no previous plan and the reselection never drops the
        // current coupon.
        selectedPlan = null
        preselected?.let { selectPlan(it) }
        // Runs after the preselection, so a handed-in plan overrides it.
        applyPendingSelection()
        bindPrice()
    }

    private fun selectPlan(plan: PlanItem) {
        // A coupon is chosen for one plan, so another plan drops it.
        if (selectedPlan != null && selectedPlan?.id != plan.id) {
            selectedCoupon = null
            noUsableCoupon = false
        }
        selectedPlan = plan
        val container = view?.findViewById<LinearLayout>(R.id.planContainer) ?: return
        // Rows are matched to plans by index, which holds because bindPlans adds one row per plan
        // in order.
        plans.forEachIndexed { index, item -> container.getChildAt(index)?.isSelected = item.id == plan.id }
        bindPrice()
    }

    private fun fetchPayments() {
        viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiService.paymentList()
            if (res.code != 200) return@launch
            // Each entry is read as id and name; an unreadable id becomes 0.
            bindPayments(jsonList(res.data).map { PaymentItem(it.readInt("id"), it.readString("name")) })
        }
    }

    private fun bindPayments(items: List<PaymentItem>) {
        val container = view?.findViewById<LinearLayout>(R.id.paymentContainer) ?: return
        payments = items
        container.removeAllViews()
        items.forEach { payment ->
            val row = layoutInflater.inflate(R.layout.item_buy_payment, container, false) as TextView
            row.text = payment.name
            row.setOnClickListener { selectPayment(payment.id) }
            container.addView(row)
        }
        // Keeps the previous method if it is still offered, else takes the first. An empty list
        // sets 0, which blocks payment.
        selectPayment(items.firstOrNull { it.id == selectedPaymentId }?.id ?: items.firstOrNull()?.id ?: 0)
    }

    private fun selectPayment(id: Int) {
        selectedPaymentId = id
        val container = view?.findViewById<LinearLayout>(R.id.paymentContainer) ?: return
        payments.forEachIndexed { index, item -> container.getChildAt(index)?.isSelected = item.id == id }
    }

    private fun openCouponSelect() {
        val plan = selectedPlan ?: run {
            showBottomToast("请先选择套餐")
            return
        }
        couponLauncher.launch(
            Intent(requireContext(), CouponSelectActivity::class.java)
                .putExtra(CouponSelectActivity.EXTRA_PLAN_ID, plan.id)
                .putExtra(CouponSelectActivity.EXTRA_PLAN_PRICE, plan.price)
                // An upgrade price is paid in cash, so only cash coupons apply to it.
                .putExtra(CouponSelectActivity.EXTRA_DIRECT_COUPON_ONLY, plan.diffPrice > 0.0)
        )
    }

    /** Same rule as CouponSelectActivity: type 2 is a discount in 折, others take off their value. */
    private fun couponDiscount(plan: PlanItem): Double {
        val coupon = selectedCoupon ?: return 0.0
        // ruleValue is a minimum plan price: a rule of 50 gives no discount on a 30 plan.
        if (plan.price < coupon.ruleValue) return 0.0
        // With price 30, a type-2 coupon of value 8 takes off 30 × (10 − 8) / 10 = 6, while any
        // other type with value 5 takes off 5.
        val amount = if (coupon.useType == 2) plan.price * (10.0 - coupon.value) / 10.0 else coupon.value
        // Clamped to 0..price, so a fixed 50 on a 30 plan makes the payable price 0.
        return amount.coerceAtLeast(0.0).coerceAtMost(plan.price)
    }

    private fun bindPrice() {
        val root = view ?: return
        val plan = selectedPlan
        val discount = plan?.let { couponDiscount(it) } ?: 0.0
        val coupon = selectedCoupon
        root.findViewById<TextView>(R.id.tvCouponName).text = when {
            // Shows the discount actually applied, which is 0 when the plan is below the coupon's
            // rule value.
            coupon != null -> "${coupon.name} -¥${formatPrice(discount)}".trim()
            noUsableCoupon -> "暂无可用优惠券"
            else -> "选择优惠券"
        }
        root.findViewById<TextView>(R.id.tvPayPrice).text =
            if (plan == null) "" else "¥${formatPrice(plan.price - discount)}"
        root.findViewById<View>(R.id.btnPay).isEnabled = plan != null
    }

    private fun submitPay() {
        val plan = selectedPlan ?: return
        if (isPaySubmitting) return
        if (selectedPaymentId <= 0) {
            showBottomToast("请选择支付方式")
            return
        }
        // A positive diffPrice marks an upgrade, which first needs confirmation in the notice.
        if (plan.diffPrice > 0.0) {
            showUpgradeNotice(plan) { requestSubPay(plan) }
        } else {
            requestSubPay(plan)
        }
    }

    private fun requestSubPay(plan: PlanItem) {
        isPaySubmitting = true
        // coupon_id is null when no coupon is chosen; the key is still in the map.
        val body = mapOf(
            "recharge_id" to plan.id,
            "payment_id" to selectedPaymentId,
            "coupon_id" to selectedCoupon?.id
        )
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Posted to the pay domain stored in ApiStorage; a missing value is passed as an
                // empty string.
                val res = ApiService.subPay(ApiStorage.getPayDomain().orEmpty(), body)
                val data = res.data?.takeIf { it.isJsonObject }?.asJsonObject
                val payUrl = data?.readString("pay_url").orEmpty()
                // A 200 answer without pay_url counts as a failure, just like a non-200 code.
                if (res.code != 200 || payUrl.isBlank()) {
                    showBottomToast(res.msg ?: "下单失败")
                    return@launch
                }
                // A missing order_no is stored as an empty string rather than null.
                pendingOrderNo = data?.readString("order_no")
                bindOrderStatus("订单已创建，请在浏览器中完成支付")
                // startActivity throws when no app can open the URL; runCatching turns that into a
                // toast, and the order stays pending.
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)))
                }.onFailure {
                    showBottomToast("无法打开支付链接")
                }
            } finally {
                // Reset in finally so a failed or thrown request allows another attempt.
                isPaySubmitting = false
            }
        }
    }

    private fun refreshPendingOrder() {
        val orderNo = pendingOrderNo ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiService.orderDetail(mapOf("order_no" to orderNo))
            // The answer is dropped if a newer order replaced pendingOrderNo while it loaded.
            if (res.code != 200 || pendingOrderNo != orderNo) return@launch
            // A missing status reads as 0, so it counts as unpaid.
            val status = res.data?.takeIf { it.isJsonObject }?.asJsonObject?.readInt("status") ?: 0
            if (status == ORDER_STATUS_PAID) {
                pendingOrderNo = null
                bindOrderStatus("支付成功，会员已到账")
            } else {
                bindOrderStatus("订单 $orderNo 未支付")
            }
        }
    }

    private fun bindOrderStatus(text: String) {
        view?.findViewById<TextView>(R.id.tvOrderStatus)?.apply {
            this.text = text
            isVisible = true
        }
    }

    private fun showUpgradeNotice(plan: PlanItem, onConfirm: () -> Unit) {
        val dialog = Dialog(requireContext(), R.style.AndroidUpdateDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Inflated with a null parent because the dialog supplies none.
        val dialogView = layoutInflater.inflate(R.layout.dialog_vip_svip_notice, null)
        dialog.setContentView(dialogView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The price after the coupon, plus the difference: price 30, a discount of 6 and diffPrice
        // 10 show 24 and an expected 34.
        val planPrice = plan.price - couponDiscount(plan)
        dialogView.findViewById<TextView>(R.id.tvVipSvipNoticeTitle).text = "VIP升级SVIP"
        dialogView.findViewById<TextView>(R.id.tvVipSvipNoticeContent).text =
            "你当前的 VIP 剩余时长将补差价升级为 SVIP，升级后立即享受 SVIP 权益。"
        dialogView.findViewById<TextView>(R.id.tvVipSvipDiffPrice).text = "升级差价：¥${formatPrice(plan.diffPrice)}"
        dialogView.findViewById<TextView>(R.id.tvVipSvipPlanPrice).text = "套餐价格：¥${formatPrice(planPrice)}"
        dialogView.findViewById<TextView>(R.id.tvVipSvipExpectedPrice).text =
            "预计支付：¥${formatPrice(planPrice + plan.diffPrice)}"
        dialogView.findViewById<ImageView>(R.id.btnVipSvipNoticeClose).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.btnVipSvipNoticeConfirm).apply {
            text = "继续支付"
            setOnClickListener {
                dialog.dismiss()
                // Dismissed before the callback, so the dialog is gone when the order request
                // starts.
                onConfirm()
            }
        }
        dialog.show()
    }

    private fun maybeShowBuyGuide() {
        if (!isAdded || view == null || isHidden) return
        if (buyGuideShowing || ApiStorage.isBuyGuideShown()) return
        val content = view ?: return
        val decor = activity?.window?.decorView as? ViewGroup ?: return

        // Checked again inside post(), as the tab may be hidden by the time it runs.
        decor.post {
            if (!isAdded || view == null || isHidden) return@post
            if (buyGuideShowing || ApiStorage.isBuyGuideShown()) return@post

            (activity as? HomeActivity)?.onGuideFlowStarted()
            // The flag is saved before the overlay appears, so the guide shows only once, even if
            // it is left unfinished.
            ApiStorage.setBuyGuideShown(true)
            buyGuideShowing = true
            val overlay = HomeGuideOverlayView(requireContext())
            overlay.setSteps(
                listOf(
                    HomeGuideOverlayView.Step(
                        anchorView = content.findViewById(R.id.planContainer),
                        message = "选择适合你的会员套餐",
                        cornerRadiusDp = 8f
                    ),
                    HomeGuideOverlayView.Step(
                        anchorView = content.findViewById(R.id.btnPay),
                        message = "点击立即支付，在浏览器中完成付款",
                        cornerRadiusDp = 20f
                    )
                )
            )
            overlay.setShowSkipButton(false)
            overlay.setFinalButtonText("完成")
            overlay.setOnFinished {
                completeBuyGuide()
            }
            // Kept so completeBuyGuide and onDestroyView can remove it.
            buyGuideOverlay = overlay
            decor.addView(
                overlay,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            // Moves the overlay to the top of the decor's child order.
            overlay.bringToFront()
        }
    }

    /**
     * Removes the overlay from the decor and tells HomeActivity the page guide has ended.
     */
    private fun completeBuyGuide() {
        buyGuideShowing = false
        val overlay = buyGuideOverlay
        buyGuideOverlay = null
        (overlay?.parent as? ViewGroup)?.removeView(overlay)
        (activity as? HomeActivity)?.onPageGuideFinished()
    }

    private fun jsonList(data: JsonElement?): List<JsonObject> {
        // Accepts an object carrying "list" or the array itself, so both shapes give the same
        // rows; any other shape gives none.
        val list = if (data != null && data.isJsonObject) data.asJsonObject.get("list") else data
        if (list == null || !list.isJsonArray) return emptyList()
        return list.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
    }

    private fun JsonObject.readString(key: String): String =
        get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun JsonObject.readInt(key: String): Int =
        runCatching { get(key)?.takeUnless { it.isJsonNull }?.asInt }.getOrNull() ?: 0

    private fun JsonObject.readDouble(key: String): Double =
        runCatching { get(key)?.takeUnless { it.isJsonNull }?.asDouble }.getOrNull() ?: 0.0

    private fun formatPrice(value: Double): String {
        // Whole values drop the decimals: 30.0 gives "30"; others keep at most two places.
        return if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            // 12.5 formats as "12.50" and trims to "12.5"; 12.345 rounds to "12.35".
            String.format(Locale.getDefault(), "%.2f", value).trimEnd('0').trimEnd('.')
        }
    }

    private fun applyWindowInsets(content: View) {
        // Captured once, so each inset pass adds the status bar height to the layout padding, not
        // to padding already grown.
        val basePaddingTop = content.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + statusBarTop, v.paddingEnd, v.paddingBottom)
            insets
        }
        content.requestApplyInsets()
    }

    override fun onDestroyView() {
        buyGuideShowing = false
        // The overlay lives in the activity's decor, which outlives this view, so it has to be
        // removed here.
        buyGuideOverlay?.let { overlay -> (overlay.parent as? ViewGroup)?.removeView(overlay) }
        buyGuideOverlay = null
        // Stops a pending toast from showing once this view is gone.
        activeToast?.cancel()
        super.onDestroyView()
    }

    private fun showBottomToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).also { it.show() }
    }

    companion object {
        /**
         * The status value orderDetail reports for a paid order.
         */
        private const val ORDER_STATUS_PAID = 1
    }
}
