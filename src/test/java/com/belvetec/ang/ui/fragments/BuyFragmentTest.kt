/*
 * Checks the buy tab of HomeActivity against the local API server. It covers the preselected plan,
 * how coupons lower the shown price, ordering through a pay link and reading the order status on
 * resume, the VIP-to-SVIP upgrade notice, the one-time buy guide, and the no-plans and
 * refused-order cases. setUp signs a user in, turns both guides off, makes plan 3 the current
 * recharge choice and sets the pay domain to the server. startBuyTab returns the fragment's view
 * at once; openBuyTab also waits for the plan and payment rows.
 */
package com.belvetec.ang.ui.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import apiserver.ApiServer
import apiserver.Order
import apiserver.plans
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import com.belvetec.ang.ui.CouponSelectActivity
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.signIn
import com.belvetec.ang.ui.widget.HomeGuideOverlayView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BuyFragmentTest {
    private lateinit var server: ApiServer
    /**
     * Each startBuyTab call replaces this, so lifecycle calls and injected results reach the most
     * recently built activity.
     */
    private lateinit var controller: ActivityController<HomeActivity>

    @Before
    fun setUp() {
        server = startApiServer()
        server.signIn()
        ApiStorage.setPayDomain(server.baseUrl)
        ApiStorage.setRechareCurrent(3)
        ApiStorage.setRechargeTip("充值后立即到账")
        ApiStorage.setHomeGuideShown(true)
        ApiStorage.setBuyGuideShown(true)
    }

    @After
    fun tearDown() = server.stop()

    private fun startBuyTab(extras: Intent.() -> Unit = {}): View {
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("target_tab", "buy")
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent.apply(extras)).setup()
        return controller.get().supportFragmentManager.findFragmentByTag("buy")!!.requireView()
    }

    private fun openBuyTab(extras: Intent.() -> Unit = {}): View = startBuyTab(extras).also { view ->
        waitUntil { view.plans().childCount > 0 && view.findViewById<LinearLayout>(R.id.paymentContainer).childCount > 0 }
    }

    /**
     * Counts HomeGuideOverlayView views added directly to the window's decor view.
     */
    private fun overlays() = (controller.get().window.decorView as ViewGroup).let { decor ->
        (0 until decor.childCount).count { decor.getChildAt(it) is HomeGuideOverlayView }
    }

    private fun View.plans() = findViewById<LinearLayout>(R.id.planContainer)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * single fails the test unless exactly one plan row is selected.
     */
    private fun View.selectedPlanName() =
        (0 until plans().childCount).map { plans().getChildAt(it) }.single { it.isSelected }.text(R.id.tvPlanName)

    @Test
    fun plansFromRechargeListWithBaseConfigPlanPreselectedAndCached() {
        // setRechareCurrent(3) preselects the third plan, "SVIP 月卡" at ¥25, and the fetched plan
        // list is cached in ApiStorage.
        val view = openBuyTab()
        assertEquals(3, view.plans().childCount)
        assertEquals("SVIP 月卡", view.selectedPlanName())
        assertEquals("¥25", view.text(R.id.tvPayPrice))
        assertEquals("充值后立即到账", view.text(R.id.tvRechargeTip))
        assertTrue(ApiStorage.getRechargeListCache()!!.contains("SVIP 月卡"))
    }

    @Test
    fun couponHandedInBeforeTheViewExistsAndCouponPickedLowerThePrice() {
        // These extras arrive before the plans are loaded and are applied once they are. Plan 1
        // with a 5.0 coupon shows "¥10", so the coupon value is taken off the plan price.
        val view = openBuyTab {
            putExtra(HomeActivity.EXTRA_BUY_PLAN_ID, 1)
            putExtra(HomeActivity.EXTRA_BUY_COUPON_VALUE, 5.0)
        }
        assertEquals("VIP 月卡", view.selectedPlanName())
        assertEquals("¥10", view.text(R.id.tvPayPrice))

        view.plans().getChildAt(1).performClick()
        assertEquals("¥128", view.text(R.id.tvPayPrice))
        view.findViewById<View>(R.id.buyCouponEntry).performClick()
        val activity = shadowOf(controller.get())
        val request = activity.nextStartedActivityForResult
        assertEquals(2, request.intent.getIntExtra(CouponSelectActivity.EXTRA_PLAN_ID, 0))
        assertEquals(128.0, request.intent.getDoubleExtra(CouponSelectActivity.EXTRA_PLAN_PRICE, 0.0), 0.0)
        // With use type 2, the value 8.0 acts as a discount factor: 128 × 0.8 = 102.4, shown as
        // "¥102.4". As with "¥128", no trailing zeros are added.
        val picked = Intent().putExtra(CouponSelectActivity.EXTRA_COUPON_VALUE, 8.0)
            .putExtra(CouponSelectActivity.EXTRA_COUPON_USE_TYPE, 2)
        activity.receiveResult(request.intent, Activity.RESULT_OK, picked)
        assertEquals("¥102.4", view.text(R.id.tvPayPrice))

        view.findViewById<View>(R.id.buyCouponEntry).performClick()
        // A no-usable-coupon result puts the full ¥128 back and shows the no-coupon label.
        val noUsable = Intent().putExtra(CouponSelectActivity.EXTRA_NO_USABLE_COUPON, true)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, noUsable)
        assertEquals("¥128", view.text(R.id.tvPayPrice))
        assertEquals("暂无可用优惠券", view.text(R.id.tvCouponName))
    }

    @Test
    fun payOpensThePayLinkAndTheOrderStaysUnpaidUntilPaid() {
        val view = openBuyTab()
        // Paying creates an order for the selected plan's ¥25 and opens <baseUrl>/pay/<orderNo> in
        // a browser.
        view.findViewById<View>(R.id.btnPay).performClick()
        waitUntil { server.orders.isNotEmpty() && view.findViewById<View>(R.id.tvOrderStatus).visibility == View.VISIBLE }
        val order = server.orders.single()
        assertEquals(25.0, order.amount, 0.0)
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("${server.baseUrl}/pay/${order.orderNo}", browser.dataString)

        // Pausing and resuming stands for coming back from the browser. On resume the tab asks for
        // the order status, which reads unpaid until server.markPaid.
        controller.pause().resume()
        waitUntil { view.text(R.id.tvOrderStatus).contains("未支付") }
        assertEquals(Order.UNPAID, order.status)

        server.markPaid(order.orderNo)
        controller.pause().resume()
        waitUntil { view.text(R.id.tvOrderStatus).contains("支付成功") }
    }

    @Test
    fun paidVipUpgradingToSvipSeesTheDifferenceBeforePaying() {
        // Signs in a paid VIP with ten days minus a minute left, replacing the user from setUp.
        // Upgrading to SVIP first shows a ¥5 difference and an expected ¥30, which is 25 + 5,
        // before any order exists. Confirming creates the ¥30 order.
        server.signIn { paidVipLevel = 1; paidExpiredAt = ApiServer.now() + 10 * 86_400L - 60 }
        openBuyTab().findViewById<View>(R.id.btnPay).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("升级差价：¥5", dialog.findViewById<TextView>(R.id.tvVipSvipDiffPrice).text.toString())
        assertEquals("预计支付：¥30", dialog.findViewById<TextView>(R.id.tvVipSvipExpectedPrice).text.toString())
        assertTrue(server.orders.isEmpty())
        dialog.findViewById<View>(R.id.btnVipSvipNoticeConfirm).performClick()
        waitUntil { server.orders.isNotEmpty() }
        assertEquals(30.0, server.orders.single().amount, 0.0)
    }

    @Test
    fun buyGuideShowsOnce() {
        // The guide overlay is added once and the flag is stored. After the activity is destroyed
        // and reopened, no overlay appears.
        ApiStorage.setBuyGuideShown(false)
        openBuyTab()
        assertEquals(1, overlays())
        assertTrue(ApiStorage.isBuyGuideShown())

        controller.pause().stop().destroy()
        openBuyTab()
        assertEquals(0, overlays())
    }

    @Test
    fun noPlansLeavesPayDisabled() {
        // With no plans, openBuyTab would never finish waiting, so startBuyTab is used with a poll
        // on the cached reply. The empty text must then be visible and pay disabled.
        server.plans.clear()
        val view = startBuyTab()
        waitUntil { ApiStorage.getRechargeListCache()?.contains("list") == true }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tvPlanEmpty).visibility)
        assertFalse(view.findViewById<View>(R.id.btnPay).isEnabled)
    }

    @Test
    fun refusedSubPayOpensNoBrowser() {
        val view = openBuyTab()
        // Removing plan 3 after the tab has loaded makes the server refuse the order. Its message
        // appears as a toast, and no order or browser follows.
        server.plans.removeIf { it["id"] == 3 }
        view.findViewById<View>(R.id.btnPay).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "套餐不存在" }
        assertTrue(server.orders.isEmpty())
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
