/*
 * Shows a fixed-width coupon card built from the Content fields, with everything set up in init so
 * the dialog is ready to show once constructed. The confirm button runs onConfirm and then
 * dismiss. Since the single dismiss listener calls onCancel, a confirm is always followed by
 * onCancel, and the close button, back and outside touches reach onCancel the same way.
 */
package com.belvetec.ang.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.belvetec.ang.R

/**
 * The coupon card of the home dialog queue. The confirm button runs onConfirm and closes the
 * card; every dismissal, by a button, back or an outside touch, ends in onCancel.
 */
class CouponRewardDialog(
    context: Context,
    content: Content,
    confirmText: String,
    onConfirm: () -> Unit = {},
    onCancel: () -> Unit
) : Dialog(context, R.style.AndroidUpdateDialog) {

    // Each field goes unchanged into its own TextView; nothing is formatted here.
    data class Content(
        val activityTitle: String,
        val subtitle: String,
        val mainValue: String,
        val mainUnit: String,
        val rewardBadgeText: String,
        val couponName: String,
        val ruleText: String,
        val expireText: String
    )

    init {
        /**
         * The title feature must be requested before setContentView, which Android requires.
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_coupon_reward, null, false)
        /**
         * The card leaves 60 dp of total horizontal margin. At density 3 on a 1080 px screen that
         * is 180 px, for a 900 px card.
         */
        val horizontalMargin = (60 * context.resources.displayMetrics.density).toInt()
        /**
         * The width is kept at 1 px or more on very narrow screens.
         */
        val width = (context.resources.displayMetrics.widthPixels - horizontalMargin).coerceAtLeast(1)
        setContentView(view, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        /**
         * A transparent window background lets the layout's own card shape show through.
         */
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<TextView>(R.id.tvCouponActivityTitle).text = content.activityTitle
        view.findViewById<TextView>(R.id.tvCouponSubtitle).text = content.subtitle
        view.findViewById<TextView>(R.id.tvCouponMainValue).text = content.mainValue
        view.findViewById<TextView>(R.id.tvCouponMainUnit).text = content.mainUnit
        view.findViewById<TextView>(R.id.tvCouponBadge).text = content.rewardBadgeText
        view.findViewById<TextView>(R.id.tvCouponName).text = content.couponName
        view.findViewById<TextView>(R.id.tvCouponRule).text = content.ruleText
        view.findViewById<TextView>(R.id.tvCouponExpire).text = content.expireText
        view.findViewById<TextView>(R.id.btnCouponConfirm).apply {
            text = confirmText
            setOnClickListener {
                // onConfirm runs before dismiss, so it always precedes onCancel.
                onConfirm()
                dismiss()
            }
        }
        view.findViewById<View>(R.id.btnCouponClose).setOnClickListener { dismiss() }
        /**
         * A touch outside the card dismisses it, which also ends in onCancel.
         */
        setCanceledOnTouchOutside(true)
        setOnDismissListener { onCancel() }
    }
}
