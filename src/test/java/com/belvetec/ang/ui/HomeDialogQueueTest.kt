/*
 * Drives the home screen against the local API server and checks that its popups queue up: the
 * guide overlay first, then the update notice, then one coupon offer at a time, with the claim
 * result card keeping its place in line. Each test seeds the server with a user, config and
 * campaigns, then launches HomeActivity. Server replies land asynchronously, so each step polls
 * with waitUntil on the latest showing dialog. Assertions find views by their visible text through
 * showing() and Dialog.text().
 */
package com.belvetec.ang.ui

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import apiserver.ApiServer
import apiserver.campaigns
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import com.belvetec.ang.ui.fragments.HomeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** The home dialog queue: the guide first, then the update notice, then claimable coupons, one at a time. */
@RunWith(RobolectricTestRunner::class)
class HomeDialogQueueTest {

    /**
     * Builds a campaign map with default coupon fields. extra is applied last with putAll, so it
     * overrides any default key of the same name and can add fields such as reward_vip_level.
     */
    private fun campaign(id: Int, name: String, extra: Map<String, Any?> = emptyMap()) = mutableMapOf<String, Any?>(
        "campaign_id" to id, "campaign_name" to name, "name" to "立减券", "value" to 5.0, "use_type" to 1,
        "rule_content" to "满10元可用", "days" to 7,
    ).apply { putAll(extra) }

    /**
     * Only the most recently created dialog counts, and only while it is showing. If the latest
     * dialog has been dismissed this returns null, even if an older dialog is still on screen.
     */
    private fun showing(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun Dialog.text(text: String) = window!!.decorView.findText(text)

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun guideThenUpdateNoticeThenCouponsOneAtATime() {
        val user = server.signIn()
        // 130 is above 128, the version InfoScreensTest shows as up to date, so an update notice
        // is due for this user.
        server.config["android_version"] = 130
        server.config["android_note"] = "修复了若干问题"
        server.campaigns += campaign(1, "新人福利")
        val activity = launchHome().get()
        val decor = activity.window.decorView
        // user_info (which brings the update) has landed while the guide shows.
        waitUntil { decor.findText("点击这里开启连接") != null && ApiStorage.getAndroidVersion() == 130 }
        // The update data is already stored, but nothing may show as a dialog while the guide
        // overlay is up.
        assertNull(showing())

        // Skipping the guide frees the queue, and the update notice must come next, ahead of the
        // campaign.
        decor.findText("跳过")!!.performClick()
        waitUntil { showing()?.findViewById<TextView>(R.id.tvVipSvipNoticeTitle)?.text?.toString() == "版本更新" }
        val update = showing()!!
        assertEquals("修复了若干问题", update.findViewById<TextView>(R.id.tvVipSvipNoticeContent).text.toString())

        update.dismiss()
        // Dismissing the notice hands the slot to the campaign offer.
        waitUntil { showing()?.text("新人福利") != null }
        showing()!!.text("立即领取")!!.performClick()
        // Claiming replaces the offer with the result card, and the server records exactly one
        // coupon, by its name.
        waitUntil { showing()?.text("我知道了") != null }
        assertEquals(listOf("立减券"), user.coupons.map { it["name"] })
    }

    @Test
    fun svipTrialCouponShowsTheTrialNoticeBeforeTheCoupon() {
        // Marking the guide as shown takes it out of the queue, so the campaign goes first.
        ApiStorage.isHomeGuideShown = true
        val user = server.signIn()
        // reward_vip_level 2 with reward_days 3 makes this a trial campaign. The test expects the
        // trial notice before the coupon offer.
        server.campaigns += campaign(2, "SVIP体验", mapOf("reward_vip_level" to 2, "reward_days" to 3))
        launchHome()
        waitUntil { showing()?.findViewById<TextView>(R.id.tvVipSvipNoticeTitle)?.text?.toString() == "SVIP体验已到账" }
        showing()!!.findViewById<TextView>(R.id.btnVipSvipNoticeConfirm).performClick()
        waitUntil { showing()?.text("SVIP体验") != null }
        showing()!!.text("立即领取")!!.performClick()
        // Polls until the server stores the trial level, then checks that the effective vipLevel
        // follows it.
        waitUntil { user.trialVipLevel == 2 }
        assertEquals(2, user.vipLevel)
    }

    @Test
    fun failedClaimFreesTheSlotForTheNextCoupon() {
        ApiStorage.isHomeGuideShown = true
        server.signIn()
        server.campaigns += campaign(3, "限时福利")
        server.campaigns += campaign(4, "周末福利")
        val activity = launchHome().get()
        waitUntil { showing()?.text("限时福利") != null }
        // The campaign ends before the claim reaches the server.
        server.campaigns.removeAt(0)
        val first = showing()!!
        first.text("立即领取")!!.performClick()
        // The offer must close even when the claim fails.
        waitUntil { !first.isShowing }
        val home = activity.supportFragmentManager.findFragmentByTag("home") as HomeFragment
        // onHomeDialogSlotAvailable is called again on every poll until the next offer shows. The
        // final check confirms that the dialog on screen is a new one, not the failed offer left
        // open.
        waitUntil {
            home.onHomeDialogSlotAvailable()
            showing()?.text("周末福利") != null
        }
        assertTrue(showing() !== first)
    }

    @Test
    fun claimSuccessCardHoldsTheSlotUntilItCloses() {
        ApiStorage.isHomeGuideShown = true
        val user = server.signIn()
        server.campaigns += campaign(5, "首单福利")
        server.campaigns += campaign(6, "回归福利")
        val activity = launchHome().get()
        waitUntil { showing()?.text("首单福利") != null }
        // A layout is pending on the home tab at the tap and the claim answers before the next frame,
        // so the offer's dismissal is reported after the claim has finished.
        ShadowChoreographer.setPaused(true)
        activity.window.decorView.requestLayout()
        showing()!!.text("立即领取")!!.performClick()
        waitUntil { showing()?.text("我知道了") != null }
        ShadowChoreographer.setPaused(false)
        // 100 ms of main-looper time lets the deferred callbacks run. Exactly one dialog must
        // remain showing, so the late dismissal report did not open the next offer over the
        // success card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })

        // Closing the card is what frees the slot for the second offer.
        showing()!!.text("我知道了")!!.performClick()
        waitUntil { showing()?.text("回归福利") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        // Only the first offer was claimed. Both campaigns use the default coupon name, so the
        // list holds one entry.
        assertEquals(listOf("立减券"), user.coupons.map { it["name"] })
    }
}
