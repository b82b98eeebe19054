/*
 * Checks the coupon screen against the local API server. It redeems codes and checks their toasts,
 * checks that the redeemed coupon appears in the list, and checks that the coupon's use button
 * hands the coupon to the home screen's buy tab through intent extras and then closes the screen.
 */
package com.belvetec.ang.ui

import android.view.View
import android.widget.EditText
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.belvetec.ang.R
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CouponActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun redeemsACodeOnceAndUsesTheCouponOnTheBuyTab() {
        val me = server.signIn()
        val activity = launch(CouponActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.couponList)
        val code = activity.findViewById<EditText>(R.id.etCode)
        // Each call waits for its own toast, so the next redeem starts only after the previous
        // answer has arrived.
        fun redeem(text: String, toast: String) {
            code.setText(text)
            activity.findViewById<View>(R.id.btnSubmit).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == toast }
        }
        // Waiting for the empty text makes sure the first load is done before any code is
        // redeemed.
        waitUntil { activity.findViewById<View>(R.id.emptyText).isVisible }

        redeem("NOSUCH", "兑换码不存在")
        redeem("vip8", "兑换成功")
        waitUntil { list.count() == 1 }
        // Codes match regardless of case: VIP8 is the vip8 already redeemed, so it is refused and
        // the count stays at one.
        redeem("VIP8", "兑换码已被使用")
        assertEquals(1, me.coupons.size)

        list.row(0).findViewById<View>(R.id.btnUse).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component?.className)
        assertEquals("buy", intent.getStringExtra(HomeActivity.EXTRA_TARGET_TAB))
        // The extras carry plan 1, value 8.0, use type 2 and the name of the coupon the server
        // created for vip8.
        assertEquals(me.coupons.single()["id"], intent.getIntExtra(HomeActivity.EXTRA_BUY_COUPON_ID, 0))
        assertEquals(1, intent.getIntExtra(HomeActivity.EXTRA_BUY_PLAN_ID, 0))
        assertEquals(8.0, intent.getDoubleExtra(HomeActivity.EXTRA_BUY_COUPON_VALUE, 0.0), 0.0)
        assertEquals(2, intent.getIntExtra(HomeActivity.EXTRA_BUY_COUPON_USE_TYPE, 0))
        assertEquals("VIP 八折券", intent.getStringExtra(HomeActivity.EXTRA_BUY_COUPON_NAME))
        assertTrue(activity.isFinishing)
    }
}
