/*
 * Hosts four bottom-tab fragments, tagged "home", "buy", "share" and "me", in one container. It
 * switches tabs by hiding the other visible tab fragments and showing or adding the target in a
 * single transaction that is committed at once, then restyles the nav and the system bars. The tab
 * comes from an intent extra, from saved state or from nav clicks. After layout it may show a
 * system notice dialog, gated by guide progress in ApiStorage, a per-process shown key and a
 * stored per-notice count. Whenever the notice is skipped or dismissed, the home fragment is told
 * its dialog slot is free.
 */
package com.belvetec.ang.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityHomeBinding
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.ui.fragments.BuyFragment
import com.belvetec.ang.ui.fragments.HomeFragment
import com.belvetec.ang.ui.fragments.MeFragment
import com.belvetec.ang.ui.fragments.ShareFragment

class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding

    /**
     * While true, showSystemNoticeOnce returns without showing and without freeing the slot; a
     * later guide callback must clear it and retry.
     */
    private var guideFlowActive = false
    /**
     * True from the moment the notice is shown until its dismiss listener runs.
     */
    private var systemNoticeShowing = false
    private var systemNoticeDialog: Dialog? = null
    /**
     * These start as fresh instances. After recreation they are swapped for the ones the fragment
     * manager restored, so calls such as applyExternalSelection reach the attached fragment.
     */
    private var homeFragment: HomeFragment = HomeFragment()
    private var buyFragment: BuyFragment = BuyFragment()
    private var shareFragment: ShareFragment = ShareFragment()
    private var meFragment: MeFragment = MeFragment()
    /**
     * Empty until the first replaceFragment, so that first call never short-circuits on the
     * equality check.
     */
    private var currentTag: String = ""

    companion object {
        const val EXTRA_TARGET_TAB = "target_tab"
        const val EXTRA_BUY_PLAN_ID = "buy_plan_id"
        const val EXTRA_BUY_COUPON_ID = "buy_coupon_id"
        const val EXTRA_BUY_COUPON_VALUE = "buy_coupon_value"
        const val EXTRA_BUY_COUPON_NAME = "buy_coupon_name"
        const val EXTRA_BUY_COUPON_USE_TYPE = "buy_coupon_use_type"
        const val EXTRA_BUY_COUPON_RULE_VALUE = "buy_coupon_rule_value"

        private const val SYSTEM_NOTICE_MAX_SHOW_COUNT = 3
        /**
         * Companion state lives as long as the process, so it survives rotation and keeps one
         * notice from reappearing on recreation; the persistent count lives in ApiStorage instead.
         */
        private var hasShownSystemNotice = false
        private var shownSystemNoticeKey: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupBottomNav()
        if (savedInstanceState == null) {
            handleTargetIntent(intent, defaultTarget = "home")
        } else {
            homeFragment = supportFragmentManager.findFragmentByTag("home") as? HomeFragment ?: homeFragment
            buyFragment = supportFragmentManager.findFragmentByTag("buy") as? BuyFragment ?: buyFragment
            shareFragment = supportFragmentManager.findFragmentByTag("share") as? ShareFragment ?: shareFragment
            meFragment = supportFragmentManager.findFragmentByTag("me") as? MeFragment ?: meFragment
            // The tag comes from the saved tag, else the visible fragment, else "home". Any value
            // outside the four tags falls back to "home".
            val restoredTag = when (val savedTag = savedInstanceState.getString("home_active_tab") ?: resolveVisibleTag() ?: "home") {
                "home", "buy", "share", "me" -> savedTag
                else -> "home"
            }
            // currentTag is still empty on the new instance, so this call always runs and restyles
            // the nav.
            replaceFragment(restoredTag)
        }

        // Posted so the dialog is built after the first layout pass.
        binding.root.post {
            showSystemNoticeOnce()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // currentTag is blank only if no tab was ever selected.
        outState.putString("home_active_tab", currentTag.ifBlank { resolveVisibleTag() ?: "home" })
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new intent. With a null default, an intent
        // without the tab extra leaves the tab unchanged.
        setIntent(intent)
        handleTargetIntent(intent, null)
    }

    private fun handleTargetIntent(intent: android.content.Intent, defaultTarget: String?) {
        val targetTag = intent.getStringExtra(EXTRA_TARGET_TAB) ?: defaultTarget ?: return
        replaceFragment(targetTag)

        // The buy fragment is committed synchronously first, so it already exists when it reads
        // the plan and coupon extras.
        if (targetTag == "buy") {
            buyFragment.applyExternalSelection(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // The tag of the actually visible fragment wins over currentTag when one is visible.
        setStatusBarForTag(resolveVisibleTag() ?: currentTag)
    }

    override fun onDestroy() {
        // Dismissing here also fires the dismiss listener, which posts the slot notification.
        systemNoticeDialog?.dismiss()
        super.onDestroy()
    }

    private fun setupBottomNav() {
        binding.navHome.setOnClickListener { replaceFragment("home") }
        binding.navBuy.setOnClickListener { replaceFragment("buy") }
        binding.navShare.setOnClickListener { replaceFragment("share") }
        binding.navMe.setOnClickListener { replaceFragment("me") }
    }

    private fun replaceFragment(tag: String) {
        // Repeated clicks on the active tab do nothing, not even a restyle.
        if (tag == currentTag) return
        val tx = supportFragmentManager.beginTransaction()
        // Every other visible tab fragment is hidden, not just the previous one, so several
        // fragments restored visible are collapsed to one. Fragments with other tags are left
        // alone.
        supportFragmentManager.fragments
            .filter { it.tag in setOf("home", "buy", "share", "me") && it.tag != tag && !it.isHidden }
            .forEach { tx.hide(it) }

        val existing = supportFragmentManager.findFragmentByTag(tag)
        if (existing == null) {
            val fragment: Fragment = when (tag) {
                "home" -> homeFragment
                "buy" -> buyFragment
                "share" -> shareFragment
                "me" -> meFragment
                else -> homeFragment
            }
            tx.add(R.id.fragmentContainer, fragment, tag)
        } else {
            tx.show(existing)
        }

        // Committing now applies the change before resolveVisibleTag reads isVisible below.
        // Allowing state loss lets this run from onNewIntent or posted callbacks after state has
        // been saved.
        tx.commitNowAllowingStateLoss()
        currentTag = tag
        updateBottomNav(tag)
        setStatusBarForTag(resolveVisibleTag() ?: tag)
    }

    private fun updateBottomNav(tag: String) {
        val active = Color.parseColor("#009D72")
        val inactive = Color.parseColor("#969DAB")

        // getDrawable returns a new drawable on each call, so the active chip gets a new
        // background on every switch.
        binding.navHomeChip.background = if (tag == "home") getDrawable(R.drawable.home_nav_chip_bg) else null
        binding.navBuyChip.background = if (tag == "buy") getDrawable(R.drawable.home_nav_chip_bg) else null
        binding.navShareChip.background = if (tag == "share") getDrawable(R.drawable.home_nav_chip_bg) else null
        binding.navMeChip.background = if (tag == "me") getDrawable(R.drawable.home_nav_chip_bg) else null

        binding.navHomeIcon.setImageResource(if (tag == "home") R.drawable.tabbar_home1 else R.drawable.tabbar_home2)
        binding.navBuyIcon.setImageResource(if (tag == "buy") R.drawable.tabbar_buy1 else R.drawable.tabbar_buy2)
        binding.navShareIcon.setImageResource(if (tag == "share") R.drawable.tabbar_share1 else R.drawable.tabbar_share2)
        binding.navMeIcon.setImageResource(if (tag == "me") R.drawable.tabbar_me1 else R.drawable.tabbar_me2)

        binding.navHomeLabel.setTextColor(if (tag == "home") active else inactive)
        binding.navBuyLabel.setTextColor(if (tag == "buy") active else inactive)
        binding.navShareLabel.setTextColor(if (tag == "share") active else inactive)
        binding.navMeLabel.setTextColor(if (tag == "me") active else inactive)
    }

    private fun setStatusBarForTag(tag: String) {
        // "share", "me" and any other tag use the node list style, the same one applied in
        // onCreate.
        when (tag) {
            "home" -> UiSystemBars.applyHomeNavigationStyle(window)
            "buy" -> UiSystemBars.applyLightSurfaceStyle(window)
            else -> UiSystemBars.applyNodeListStyle(window)
        }
    }

    private fun resolveVisibleTag(): String? {
        // Returns null while no fragment is visible, for example before the first one has been
        // shown.
        return supportFragmentManager.fragments.firstOrNull { it.isVisible }?.tag
    }

    /**
     * The gates run in order: guide not yet shown, guide flow active, blank notice, same notice
     * already shown in this process, and count at the cap. All but the active-guide gate free the
     * slot. Only when every gate passes are the flags set and the count raised.
     */
    private fun showSystemNoticeOnce() {
        if (!ApiStorage.isHomeGuideShown) {
            notifyHomeDialogSlotAvailable()
            return
        }
        if (guideFlowActive) return
        val notice = ApiStorage.getSystemNotice()?.trim().orEmpty()
        if (notice.isBlank()) {
            notifyHomeDialogSlotAvailable()
            return
        }
        val noticeKey = ApiStorage.getSystemNoticeKey(notice)
        // Already shown in this process for the same notice: the slot is freed here unless this
        // screen's dialog is still up, whose dismissal frees it.
        if (hasShownSystemNotice && shownSystemNoticeKey == noticeKey) {
            if (!systemNoticeShowing) notifyHomeDialogSlotAvailable()
            return
        }
        if (!shouldShowSystemNotice(notice)) {
            notifyHomeDialogSlotAvailable()
            return
        }

        hasShownSystemNotice = true
        shownSystemNoticeKey = noticeKey
        systemNoticeShowing = true
        // The count is raised when the notice is shown, not when it is dismissed. With a cap of 3,
        // stored counts 0, 1 and 2 let it through, and a fourth showing is blocked.
        ApiStorage.increaseSystemNoticeShownCount(noticeKey)

        val dialog = Dialog(this, com.belvetec.ang.R.style.AndroidUpdateDialog)
        systemNoticeDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(com.belvetec.ang.R.layout.dialog_vip_svip_notice, null)

        // For example, a 1080 px wide screen at density 3 gives 1080 - 180 = 900 px. Coercion
        // keeps the width at least 1.
        val horizontalMargin = (60 * resources.displayMetrics.density).toInt()
        val dialogWidth = (resources.displayMetrics.widthPixels - horizontalMargin).coerceAtLeast(1)
        dialog.setContentView(view, ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT))

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setWindowAnimations(0)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The width is applied to the content params, the window attributes and setLayout
            // together.
            attributes = attributes.apply {
                width = dialogWidth
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                gravity = Gravity.CENTER
                dimAmount = 0.7f
            }
            setGravity(Gravity.CENTER)
            setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // With cancel disabled and the close icon hidden below, only the confirm button dismisses
        // the dialog, apart from onDestroy.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val card = view.findViewById<View>(com.belvetec.ang.R.id.vipSvipNoticeCard)
        run {
            val cardParams = card.layoutParams
            // The card is given a fixed 460 dp height whatever the length of the notice.
            cardParams.height = (460 * resources.displayMetrics.density).toInt()
            card.layoutParams = cardParams
        }

        view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipNoticeTitle).text = "系统公告"
        val noticeView = view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipNoticeContent)
        noticeView.text = parseNoticeHtml(notice)
        // Makes links in the parsed HTML tappable.
        noticeView.movementMethod = LinkMovementMethod.getInstance()
        // The layout is shared with a price notice, so its price rows are hidden.
        view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipDiffPrice).visibility = View.GONE
        view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipPlanPrice).visibility = View.GONE
        view.findViewById<TextView>(com.belvetec.ang.R.id.tvVipSvipExpectedPrice).visibility = View.GONE
        view.findViewById<ImageView>(com.belvetec.ang.R.id.btnVipSvipNoticeClose).visibility = View.GONE

        view.findViewById<TextView>(com.belvetec.ang.R.id.btnVipSvipNoticeConfirm).apply {
            text = "我知道了"
            setOnClickListener {
                dialog.dismiss()
            }
        }

        // This runs for every dismissal, whether from confirm or from onDestroy, and frees the
        // slot.
        dialog.setOnDismissListener {
            systemNoticeShowing = false
            notifyHomeDialogSlotAvailable()
        }

        dialog.show()
    }

    /**
     * Reports whether a notice is up or would be shown now. When the guide is unfinished or a
     * guide flow is active, it only reports the current state. Otherwise it returns true if a
     * nonblank notice has not been shown in this process and is under the cap.
     */
    fun isSystemNoticeShowing(): Boolean {
        if (!ApiStorage.isHomeGuideShown || guideFlowActive) return systemNoticeShowing
        val notice = ApiStorage.getSystemNotice()?.trim().orEmpty().takeIf { it.isNotBlank() } ?: return systemNoticeShowing
        val noticeKey = ApiStorage.getSystemNoticeKey(notice)
        val shownThisRound = hasShownSystemNotice && shownSystemNoticeKey == noticeKey
        return systemNoticeShowing || (!shownThisRound && shouldShowSystemNotice(notice))
    }

    /**
     * This only sets the flag. A later skip, reward or finish callback clears it and retries the
     * notice.
     */
    fun onGuideFlowStarted() {
        guideFlowActive = true
    }

    fun onHomeGuideSkipped() {
        guideFlowActive = false
        binding.root.post { showSystemNoticeOnce() }
    }

    fun onHomeGuideRewardRequested() {
        // Posted so it runs after the caller's current work. If the reward guide is still pending,
        // the flow stays active and moves to the share tab; otherwise the notice is tried.
        binding.root.post {
            if (!com.belvetec.ang.network.ApiStorage.isRewardGuideShown) {
                guideFlowActive = true
                replaceFragment("share")
            } else {
                guideFlowActive = false
                showSystemNoticeOnce()
            }
        }
    }

    fun onPageGuideFinished() {
        guideFlowActive = false
        binding.root.post { showSystemNoticeOnce() }
    }

    /**
     * Has the same effect as finishing a page guide: it clears the flow and retries the notice.
     */
    fun onCouponDialogFinished() = onPageGuideFinished()

    private fun notifyHomeDialogSlotAvailable() {
        // Uses the homeFragment field, which after recreation is the restored instance.
        binding.root.post { homeFragment.onHomeDialogSlotAvailable() }
    }

    private fun shouldShowSystemNotice(notice: String): Boolean {
        if (notice.isBlank()) return false
        val noticeKey = ApiStorage.getSystemNoticeKey(notice)
        // A strict less-than check, so stored counts 0 through 2 allow showing.
        return ApiStorage.getSystemNoticeShownCount(noticeKey) < SYSTEM_NOTICE_MAX_SHOW_COUNT
    }

    /**
     * Example: "<p>Hi</p><p>there</p>" becomes "<br>Hi<br>there", then after stripping the leading
     * break "Hi<br>there", giving one line break between paragraphs.
     */
    private fun parseNoticeHtml(raw: String): android.text.Spanned {
        var normalized = raw
        // 编辑器常见的 div/p 空行标签，转成单个换行，避免出现双倍空行。
        normalized = normalized.replace(Regex("(?i)<\\s*div[^>]*>"), "<br>")
        normalized = normalized.replace(Regex("(?i)<\\s*/\\s*div\\s*>"), "")
        normalized = normalized.replace(Regex("(?i)<\\s*p[^>]*>"), "<br>")
        normalized = normalized.replace(Regex("(?i)<\\s*/\\s*p\\s*>"), "")
        // 去掉开头多余的 <br>
        normalized = normalized.replace(Regex("(?i)^(\\s*<br\\s*/?>)+"), "")
        // 去掉结尾多余的 <br>
        normalized = normalized.replace(Regex("(?i)(<br\\s*/?>\\s*)+$"), "")

        // The legacy mode flag makes this call require API 24 or later.
        return Html.fromHtml(normalized, Html.FROM_HTML_MODE_LEGACY)
    }

}
