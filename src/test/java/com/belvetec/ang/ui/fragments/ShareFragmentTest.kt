/*
 * Robolectric tests of the share tab in HomeActivity against an in-memory API server: the daily
 * sign dialog, the hot-site cards, the invite page and the first-run reward guide. setUp starts
 * the server, signs in and marks both guides as shown, so a guide appears only in the test that
 * turns it back on. openShareTab builds the activity with target_tab set to share and returns that
 * fragment's view, and other helpers read the dialog, the site list and the clipboard. Work that
 * ends in a network reply is awaited with waitUntil, and server-side results are read from the
 * server's own state afterwards.
 */
package com.belvetec.ang.ui.fragments

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import apiserver.User
import apiserver.behaviorEvents
import apiserver.guideRecords
import apiserver.signStreak
import apiserver.sites
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.RecommendActivity
import com.belvetec.ang.ui.signIn
import com.belvetec.ang.ui.widget.HomeGuideOverlayView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareFragmentTest {
    private lateinit var server: ApiServer
    private lateinit var user: User
    private lateinit var home: HomeActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = startApiServer()
        user = server.signIn()
        // Both guide flags are set before the activity is built, since they are read when the tab
        // first shows.
        ApiStorage.setHomeGuideShown(true)
        ApiStorage.setRewardGuideShown(true)
    }

    @After
    fun tearDown() = server.stop()

    private fun openShareTab(): View {
        // The target_tab extra opens the activity on the share tab rather than the home tab.
        val intent = Intent(app, HomeActivity::class.java).putExtra("target_tab", "share")
        home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // The share fragment is found by its tag; requireView fails if its view was never created.
        return home.supportFragmentManager.findFragmentByTag("share")!!.requireView()
    }

    private fun openSignDialog(view: View): Dialog {
        view.findViewById<View>(R.id.signCard).performClick()
        // The sign card shows a dialog, and the newest dialog is taken to be that one.
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Cards arrive after a network reply, so the helper waits until the list holds exactly count
     * children.
     */
    private fun siteCards(view: View, count: Int): RecyclerView =
        view.findViewById<RecyclerView>(R.id.rvHotSites).also { list -> waitUntil { list.childCount == count } }

    /**
     * Gives null when nothing has been copied, which the no-link test relies on.
     */
    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun signCardSignsTodayAndCreditsTheRewardToTheAccount() {
        val dialog = openSignDialog(openShareTab())
        // The button text changes only after the sign status has loaded, so clicking before then
        // would be too early.
        waitUntil { dialog.text(R.id.btnSignToday) == "立即签到" }
        assertEquals("今日签到赠送：30分钟会员时长", dialog.text(R.id.tvSignDesc))

        dialog.findViewById<View>(R.id.btnSignToday).performClick()
        waitUntil { dialog.text(R.id.btnSignToday) == "已签到" && ShadowToast.getTextOfLatestToast() == "签到成功" }
        assertEquals("明日签到领取：60分钟会员时长", dialog.text(R.id.tvSignDesc))
        // After signing, day 1 reads as signed and day 2 shows the next reward of 60 minutes.
        assertEquals("已签", dialog.findViewById<View>(R.id.day1).findViewById<TextView>(R.id.dayValue).text)
        assertEquals("+60", dialog.findViewById<View>(R.id.day2).findViewById<TextView>(R.id.dayValue).text)
        val info = runBlocking { ApiService.userInfo() }.data!!.asJsonObject
        // 30 minutes is 1800 s; the check allows 1740 s, leaving a minute for time passed since
        // the reward was credited.
        assertTrue(info.get("expired_at").asLong >= ApiServer.now() + 29 * 60)
    }

    @Test
    fun aSecondSignInTheSameDayIsRefusedAndShown() {
        val view = openShareTab()
        val dialog = openSignDialog(view)
        waitUntil { dialog.text(R.id.btnSignToday) == "立即签到" }
        // Signed meanwhile from another device: the server refuses this one and the dialog says why.
        assertEquals(200, runBlocking { ApiService.signIn() }.code)
        dialog.findViewById<View>(R.id.btnSignToday).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "今日已签到" }
        // The dialog is closed and opened again so that it loads its state afresh from the server.
        dialog.dismiss()

        val reopened = openSignDialog(view)
        waitUntil { reopened.text(R.id.btnSignToday) == "已签到" }
        // The refused second sign leaves the streak at 1.
        assertEquals(1, user.signStreak)
    }

    @Test
    fun hotSiteCardReportsTheClickAndCopiesTheLinkWhichItsLabelOpens() {
        // Waits for one card per server site, in the server's order.
        val list = siteCards(openShareTab(), server.sites.size)
        val card = list.getChildAt(0)
        assertEquals("Google", card.findViewById<TextView>(R.id.tvSiteName).text)

        card.performClick()
        assertEquals("https://www.google.com", clipboardText())
        waitUntil { server.behaviorEvents.isNotEmpty() }
        val event = server.behaviorEvents.single()
        assertEquals("website_slot_click", event["event_key"])
        assertEquals("reward", event["page"])
        // slot_index counts from 1, so the first card reports 1 and the fourth card, child 3,
        // reports 4.
        assertEquals(1, event["slot_index"])
        assertEquals("https://www.google.com", event["url_snapshot"])

        // GitHub's link has no scheme: it opens as https.
        list.getChildAt(3).findViewById<View>(R.id.tvCopyLink).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The link that the label opens is the scheme-less link with https added.
        assertEquals("https://github.com", opened.dataString)
        assertEquals(4, server.behaviorEvents.last()["slot_index"])
    }

    @Test
    fun aSiteWithoutALinkIsReportedButNeitherCopiedNorOpened() {
        server.sites.retainAll { it["name"] == "Google" }
        // Keeps a single site and clears its link.
        server.sites.single()["link"] = null
        val card = siteCards(openShareTab(), 1).getChildAt(0)

        card.performClick()
        assertEquals("链接为空", ShadowToast.getTextOfLatestToast())
        assertNull(clipboardText())
        card.findViewById<View>(R.id.tvCopyLink).performClick()
        // Two events are expected, one from the card and one from its label, each reported with an
        // empty url_snapshot.
        waitUntil { server.behaviorEvents.size == 2 }
        assertEquals("", server.behaviorEvents.last()["url_snapshot"])
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anEmptySiteListShowsNoCards() {
        server.sites.clear()
        val view = openShareTab()
        // Waits for the cached list to hold the empty answer before reading the adapter, so the
        // count of 0 is not read too early.
        waitUntil { ApiStorage.getAppListCache() == "{\"list\":[]}" }
        assertEquals(0, view.findViewById<RecyclerView>(R.id.rvHotSites).adapter!!.itemCount)
    }

    @Test
    fun shareCardOpensTheInvitePageToCopyAndShareTheInviteLink() {
        ApiStorage.setInviteUrl(server.config["invite_url"].toString())
        ApiStorage.setUserInviteCode(user.inviteCode)
        // The expected link is the stored invite URL prefix followed by the user's invite code.
        val link = "${server.baseUrl}/invite?code=${user.inviteCode}"
        openShareTab().findViewById<View>(R.id.shareCard).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(RecommendActivity::class.java.name, next.component?.className)

        val page = Robolectric.buildActivity(RecommendActivity::class.java, next).setup().get()
        assertEquals(link, page.findViewById<TextView>(R.id.tvInviteLink).text.toString())
        page.findViewById<View>(R.id.btnCopyInviteLink).performClick()
        assertEquals(link, clipboardText())
        page.findViewById<View>(R.id.btnShareInvite).performClick()
        // Sharing wraps an ACTION_SEND intent, carrying the link as its text, in a chooser.
        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload needs a newer API level, so the deprecated form is
        // used.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rewardGuideShowsOnceOnTheSignCardAndIsRecorded() {
        ApiStorage.setRewardGuideShown(false)
        ApiStorage.setSignTip("签到送时长")
        // A blank share tip is replaced by the tab's default text, which the next assertion
        // checks.
        ApiStorage.setShareTip("")
        // A pending system notice lets the test see that HomeActivity holds its dialog back while
        // the guide is showing.
        ApiStorage.setSystemNotice("系统维护通知")
        val view = openShareTab()
        assertEquals("签到送时长", view.findViewById<TextView>(R.id.tvSignTip).text)
        assertEquals("分享可获得现金和时长", view.findViewById<TextView>(R.id.tvShareTip).text)

        val decor = home.window.decorView as ViewGroup
        // The overlay is attached directly to the window's decor view, so only its direct children
        // are searched.
        fun overlay() = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<HomeGuideOverlayView>().singleOrNull()
        waitUntil { overlay() != null }
        // The shown flag is set once the overlay appears, not when it is finished.
        assertTrue(ApiStorage.isRewardGuideShown())
        // HomeActivity holds its system notice back while the guide runs, and shows it once the guide hands back.
        assertNull(ShadowDialog.getLatestDialog())
        // The finish button is found by its text.
        val done = ArrayList<View>().also { overlay()!!.findViewsWithText(it, "完成", View.FIND_VIEWS_WITH_TEXT) }
        done.single().performClick()
        assertNull(overlay())
        // After the guide is finished, the server records guide 2 and the held-back notice dialog
        // shows.
        waitUntil { user.guideRecords == listOf(2) && ShadowDialog.getLatestDialog()?.isShowing == true }
    }
}
