/*
 * Checks the home screen. It covers which tab shows after taps, new intents and recreation; the
 * system notice and how often it appears; the first-run guide; the node, flag and VIP card; and
 * the touches that open the buy tab on different screen sizes. Most tests set
 * ApiStorage.isHomeGuideShown first so the guide overlay does not cover the views they touch.
 * touch sends real motion events through the window at points taken from drawn, so a view that is
 * covered or scrolled away would not get them.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import apiserver.ApiServer
import apiserver.Node
import apiserver.guideRecords
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun tabsFollowTheBottomNavTheTargetTabExtraAndRecreation() {
        server.signIn()
        ApiStorage.isHomeGuideShown = true
        // The controller is kept for newIntent and recreate below.
        val controller = launchHome()
        assertEquals("home", visibleTab(controller.get()))
        controller.get().findViewById<android.view.View>(R.id.navMe).performClick()
        assertEquals("me", visibleTab(controller.get()))
        // A new intent with EXTRA_TARGET_TAB switches the tab of the running activity.
        controller.newIntent(Intent(controller.get(), HomeActivity::class.java).putExtra(HomeActivity.EXTRA_TARGET_TAB, "share"))
        assertEquals("share", visibleTab(controller.get()))
        // The launching intent named no tab, so keeping share after recreation shows the tab is
        // restored from saved state.
        controller.recreate()
        assertEquals("share", visibleTab(controller.get()))
    }

    @Test
    fun systemNoticeShowsItsHtmlOncePerProcessAndAtMostThreeTimes() {
        // The show count is kept per user: the invite code user_info brings is set first, so it can't move mid-test.
        ApiStorage.userInviteCode = server.signIn().inviteCode
        ApiStorage.isHomeGuideShown = true
        // A random suffix gives each run a notice whose show count starts at zero.
        val notice = "<p>维护通知 ${UUID.randomUUID()}</p>"
        ApiStorage.systemNotice = notice
        launchHome()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("系统公告", dialog.findViewById<TextView>(R.id.tvVipSvipNoticeTitle).text.toString())
        assertTrue(dialog.findViewById<TextView>(R.id.tvVipSvipNoticeContent).text.startsWith("维护通知"))
        dialog.findViewById<TextView>(R.id.btnVipSvipNoticeConfirm).performClick()
        // The count is keyed by getSystemNoticeKey of the notice text, and confirming the dialog
        // raised it to 1.
        assertEquals(1, ApiStorage.getSystemNoticeShownCount(ApiStorage.getSystemNoticeKey(notice)))
        // Once per process: a second home screen does not show it again.
        ShadowDialog.reset()
        launchHome()
        waitUntil { true }
        assertNull(ShadowDialog.getLatestDialog())
        // A notice already shown three times stays hidden.
        val seen = "<p>旧公告 ${UUID.randomUUID()}</p>"
        // Three earlier shows already reach the limit, so this notice must not appear.
        repeat(3) { ApiStorage.increaseSystemNoticeShownCount(ApiStorage.getSystemNoticeKey(seen)) }
        ApiStorage.systemNotice = seen
        launchHome()
        waitUntil { true }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun finishedHomeGuideIsRecordedAndHandsOnToTheShareTab() {
        val user = server.signIn()
        val activity = launchHome().get()
        val decor = activity.window.decorView
        // Waits for the first step of the guide to appear.
        waitUntil { decor.findText("点击这里开启连接") != null }
        // Four taps on the next-step button walk through the rest of the guide to its end.
        repeat(4) { decor.findText("下一步")!!.performClick() }
        // Finishing records guide 1 for the user on the server and moves to the share tab.
        waitUntil { user.guideRecords == listOf(1) && visibleTab(activity) == "share" }
        assertTrue(ApiStorage.isHomeGuideShown)
        // The home overlay is gone and the share tab's reward guide has taken over.
        assertNull(decor.findText("点击这里开启连接"))
        waitUntil { decor.findText("每日签到可以领取时长奖励") != null }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homeShowsNodeFlagAndVipAndOpensBuyCustomerAndHelp() {
        // Expiry is three days ahead, yet the remaining time below starts with 2天, because the
        // part of a day already passed is dropped.
        server.signIn { vipLevel = 1; expiredAt = System.currentTimeMillis() / 1000 + 3 * 86_400 }
        ApiStorage.isHomeGuideShown = true
        // Points at the local server; the customer button below opens it as the data of a view
        // intent.
        ApiStorage.customer = "${server.baseUrl}/customer"
        // The flag of the default node comes from the disk cache (its URL is not reachable).
        val flagUrl = "http://127.0.0.1:9/flag-${UUID.randomUUID()}.png"
        // 90 plus the node count gives an id clear of the existing nodes.
        server.nodes += Node(90 + server.nodes.size, "日本 专线", flagUrl, 35, 0)
        ApiStorage.nodeId = server.nodes.last().id
        // The cache name is the lowercase hex MD5 of the flag URL, so writing this file lets the
        // screen find the image without fetching it.
        val md5 = MessageDigest.getInstance("MD5").digest(flagUrl.toByteArray()).joinToString("") { "%02x".format(it) }
        File(RuntimeEnvironment.getApplication().cacheDir, "home_images/$md5.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            // A 40 by 20 bitmap, which the screen shows as 20 by 20, as asserted below.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val controller = launchHome()
        val activity = controller.get()
        val name = activity.findViewById<TextView>(R.id.tvServerName)
        val flagView = activity.findViewById<ImageView>(R.id.ivServerFlag)
        waitUntil { name.text.toString() == "日本 专线" && activity.findViewById<TextView>(R.id.tvVipTitle).text.toString() == "VIP 高级会员" && flagView.drawable is BitmapDrawable }
        val flag = (flagView.drawable as BitmapDrawable).bitmap
        assertEquals(20 to 20, flag.width to flag.height)
        assertTrue(activity.findViewById<TextView>(R.id.tvVipRemaining).text.startsWith("2天"))

        // Renew starts HomeActivity with the buy tab; feeding that intent back through newIntent
        // shows the switch happens.
        activity.findViewById<TextView>(R.id.btnRenewVip).performClick()
        val buy = shadowOf(activity).nextStartedActivity
        assertEquals("buy", buy.getStringExtra(HomeActivity.EXTRA_TARGET_TAB))
        controller.newIntent(buy)
        assertEquals("buy", visibleTab(activity))

        // Back to the home tab so the customer and question buttons are on screen.
        controller.newIntent(Intent(activity, HomeActivity::class.java).putExtra(HomeActivity.EXTRA_TARGET_TAB, "home"))
        activity.findViewById<android.view.View>(R.id.actionCustomer).performClick()
        assertEquals("${server.baseUrl}/customer", shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<android.view.View>(R.id.actionQuestion).performClick()
        assertEquals(QuestionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun vipCardShowsClearOfTheBannerAndItsRenewAnswersATouchOnASmallAndAPhoneScreen() {
        server.signIn { vipLevel = 1; expiredAt = System.currentTimeMillis() / 1000 + 3 * 86_400 }
        ApiStorage.isHomeGuideShown = true
        // Runs once on a small screen and once on a phone-sized one; each assertion message names
        // the screen that failed.
        for (screen in listOf("w320dp-h470dp", "w360dp-h780dp")) {
            RuntimeEnvironment.setQualifiers(screen)
            val activity = launchHome().get()
            waitUntil { activity.findViewById<TextView>(R.id.tvVipTitle).text.toString() == "VIP 高级会员" }
            // The user swipes the home tab up as far as it goes, then touches 续费 where it is drawn.
            activity.touch(160f to 400f, 160f to 300f, 160f to 100f)
            // After the swipe, the VIP card and the banner must not overlap where they are drawn.
            assertFalse(screen, Rect.intersects(activity.findViewById<View>(R.id.vipCard).drawn(), activity.findViewById<View>(R.id.promoBanner).drawn()))
            // A touch at the drawn centre reaches the button only if nothing covers it there.
            activity.touch(activity.findViewById<View>(R.id.btnRenewVip).drawn().run { exactCenterX() to exactCenterY() })
            // Idling runs the click that the touch posted before the started activity is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, "buy", shadowOf(activity).nextStartedActivity?.getStringExtra(HomeActivity.EXTRA_TARGET_TAB))
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    fun aTouchOnABannerPageOpensTheBuyTab() {
        server.signIn()
        ApiStorage.isHomeGuideShown = true
        // Two banners whose images don't load: each page shows the placeholder.
        ApiStorage.rechargeBanners = """["http://127.0.0.1:9/banner-1.png","http://127.0.0.1:9/banner-2.png"]"""
        val controller = launchHome()
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager2>(R.id.promoBannerPager)
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, so the current
        // page's view is taken from there.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        // Each page fills the pager's full width.
        assertEquals(pager.width, page.width)
        activity.touch(page.drawn().run { exactCenterX() to exactCenterY() })
        shadowOf(Looper.getMainLooper()).idle()
        val buy = shadowOf(activity).nextStartedActivity
        assertEquals("buy", buy?.getStringExtra(HomeActivity.EXTRA_TARGET_TAB))
        controller.newIntent(buy)
        assertEquals("buy", visibleTab(activity))
    }

    /**
     * Window coordinates, the same space the activity's touch events use.
     */
    private fun View.drawn() = IntArray(2).also { getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + width, it[1] + height) }

    /** A finger through the window: down on the first point, along the others, up on the last after a rest. */
    private fun HomeActivity.touch(vararg path: Pair<Float, Float>) {
        // Events are 20 ms apart and the up comes 500 ms after the moves; for three points that is
        // down at 0, moves at 20 and 40, and up at 560.
        val start = SystemClock.uptimeMillis()
        path.forEachIndexed { i, (x, y) -> dispatchTouchEvent(MotionEvent.obtain(start, start + 20L * i, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0)) }
        val (x, y) = path.last()
        dispatchTouchEvent(MotionEvent.obtain(start, start + 20L * path.size + 500, MotionEvent.ACTION_UP, x, y, 0))
    }
}
