/*
 * Checks the coupon picker, which is opened for a plan and its price. It checks paging through the
 * user's coupons, redeeming a code, returning the chosen coupon as the activity result, and
 * reporting that no coupon is usable when the user backs out. setUp signs in a fresh user each
 * time, and the server serves that user's coupons list, so a test fills the list before opening
 * the screen.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import apiserver.User
import com.belvetec.ang.R
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CouponSelectActivityTest {
    private lateinit var server: ApiServer
    private lateinit var user: User

    @Before
    fun setUp() {
        server = startApiServer()
        user = server.signIn()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The plan id and price go in as extras before setup, because the screen reads them when it
     * starts.
     */
    private fun open(planId: Int, price: Double): CouponSelectActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CouponSelectActivity::class.java)
            .putExtra(CouponSelectActivity.EXTRA_PLAN_ID, planId)
            .putExtra(CouponSelectActivity.EXTRA_PLAN_PRICE, price)
        return Robolectric.buildActivity(CouponSelectActivity::class.java, intent).setup().get()
    }

    private fun CouponSelectActivity.list() = findViewById<RecyclerView>(R.id.couponList)

    @Test
    fun loadsTheNextPageOnScroll() {
        (1..25).forEach { id ->
            user.coupons += mutableMapOf<String, Any?>("id" to id, "name" to "券$id", "amount" to 1.0, "use_type" to 1, "status" to 0)
        }
        val list = open(1, 15.0).list()
        // The first page holds twenty, so the count stops there until a scroll asks for more.
        waitUntil { list.adapter!!.itemCount == 20 }
        // Scrolling far past the end reaches the last row and asks for the next page.
        list.scrollBy(0, 100_000)
        waitUntil { list.adapter!!.itemCount == 25 }
        // Lets 300 ms of main looper time pass; the count must still be 25, so no page is
        // requested after the last one.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertEquals(25, list.adapter!!.itemCount)
    }

    @Test
    fun redeemsACodeAndReturnsThePickedCoupon() {
        val activity = open(1, 15.0)
        waitUntil { activity.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE }
        activity.findViewById<EditText>(R.id.etCode).setText("NEW10")
        activity.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil { activity.list().adapter!!.itemCount == 1 }
        // Measuring and laying out the list by hand creates its rows, so getChildAt(0) returns a
        // row and not null.
        activity.list().measure(0, 0)
        activity.list().layout(0, 0, 1000, 1000)
        activity.list().getChildAt(0).findViewById<View>(R.id.btnUse).performClick()

        val result = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("新人立减券", result.resultIntent.getStringExtra(CouponSelectActivity.EXTRA_COUPON_NAME))
        assertEquals(10.0, result.resultIntent.getDoubleExtra(CouponSelectActivity.EXTRA_COUPON_VALUE, 0.0), 0.0)
    }

    @Test
    fun couponForOtherPlansCannotBePickedAndBackReportsNoUsableCoupon() {
        // This coupon is limited to plans 1 and 2, while the screen is opened for plan 3.
        user.coupons += mutableMapOf<String, Any?>("id" to 1, "name" to "VIP 八折券", "amount" to 8.0, "use_type" to 2, "plan_ids" to listOf(1, 2), "status" to 0)
        val activity = open(3, 25.0)
        // The test expects two rows and takes the second as the plan-limited coupon.
        waitUntil { activity.list().adapter!!.itemCount == 2 }
        activity.list().measure(0, 0)
        activity.list().layout(0, 0, 1000, 1000)
        val row = activity.list().getChildAt(1)
        // A coupon for other plans is covered by the overlay and has no use button.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.couponUnavailableOverlay).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.btnUse).visibility)

        // Backing out with no usable coupon still finishes with a result intent that sets
        // EXTRA_NO_USABLE_COUPON.
        activity.onBackPressedDispatcher.onBackPressed()
        val result = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertTrue(result.resultIntent.getBooleanExtra(CouponSelectActivity.EXTRA_NO_USABLE_COUPON, false))
    }
}
