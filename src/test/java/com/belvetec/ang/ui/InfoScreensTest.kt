/*
 * Checks the information screens against the local API server. RichTextActivity loads the page for
 * its extra_key, and QuestionActivity expands the question it was opened with. AboutActivity
 * compares ApiStorage.androidVersion with the app's own version, and CheckUpdateActivity offers a
 * newer build in an AlertDialog. Started intents are read back with
 * shadowOf(...).nextStartedActivity, which hands out each started intent once, in order.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import apiserver.ApiServer
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The Robolectric application, used as the context for building intents.
     */
    private val context = org.robolectric.RuntimeEnvironment.getApplication()

    @Test
    fun richTextShowsThePageOfItsKey() {
        server.signIn()
        val intent = Intent(context, RichTextActivity::class.java)
            .putExtra("extra_title", "隐私政策").putExtra("extra_key", "privacyPolicy")
        val page = Robolectric.buildActivity(RichTextActivity::class.java, intent).setup().get()
        assertEquals("隐私政策", page.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The title comes straight from the extra, while the content arrives from the server, so
        // only the content is polled.
        waitUntil { page.findViewById<TextView>(R.id.tvContent).text.contains("设备信息") }
    }

    @Test
    fun faqOpensTheChosenQuestion() {
        server.signIn()
        // Clearing the cache forces the screen to fetch the questions from the server.
        ApiStorage.questionListCache = null
        // Opened with index 1, so row 1 is expected to start expanded. The list is polled until
        // all 4 rows exist.
        val faq = Robolectric.buildActivity(QuestionActivity::class.java, QuestionActivity.createIntent(context, 1)).setup().get()
        val list = faq.findViewById<LinearLayout>(R.id.questionList)
        waitUntil { list.childCount == 4 }
        fun answer(index: Int) = list.getChildAt(index).findViewById<View>(R.id.tvQuestionAnswer)
        assertTrue(answer(1).visibility == View.VISIBLE)
        assertFalse(answer(0).visibility == View.VISIBLE)
        // Clicking row 0 expands it. The test does not check whether row 1 collapses.
        list.getChildAt(0).performClick()
        assertTrue(answer(0).visibility == View.VISIBLE)
        // The fetched list was cached, and parsing the cache back yields the same 4 entries.
        assertEquals(4, QuestionActivity.extractQuestionListFromCache(ApiStorage.questionListCache).size)
    }

    @Test
    fun aboutShowsUpdateStatusAndOpensItsRows() {
        // With androidVersion 128 the screen shows "1.2.8" and reports no update, so the update
        // row starts nothing.
        ApiStorage.androidVersion = 128
        ApiStorage.androidUpdate = "${server.baseUrl}/app.apk"
        ApiStorage.homeGuideShown = true
        val current = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("1.2.8", current.findViewById<TextView>(R.id.tvVersionValue).text.toString())
        assertEquals("已是最新版本", current.findViewById<TextView>(R.id.tvUpdateStatus).text.toString())
        current.findViewById<View>(R.id.actionUpdate).performClick()
        assertNull(shadowOf(current).nextStartedActivity)
        // 129 is newer than the shown 1.2.8, so a fresh About screen reports an update, and its
        // row opens the androidUpdate URL.
        ApiStorage.androidVersion = 129
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("有新版本", about.findViewById<TextView>(R.id.tvUpdateStatus).text.toString())
        about.findViewById<View>(R.id.actionUpdate).performClick()
        assertEquals("${server.baseUrl}/app.apk", shadowOf(about).nextStartedActivity.dataString)
        about.findViewById<View>(R.id.actionAboutUs).performClick()
        assertEquals("aboutUs", shadowOf(about).nextStartedActivity.getStringExtra("extra_key"))
        // The guide row resets homeGuideShown to false and restarts HomeActivity, so the guide
        // shows again.
        about.findViewById<View>(R.id.actionGuide).performClick()
        assertFalse(ApiStorage.homeGuideShown)
        assertEquals(HomeActivity::class.java.name, shadowOf(about).nextStartedActivity.component?.className)
    }

    @Test
    fun checkUpdateOffersTheNewerVersion() {
        server.signIn()
        // 200 is far above the app's version, so the check must offer the update.
        server.config["android_version"] = 200
        server.config["android_update"] = "${server.baseUrl}/app.apk"
        val check = Robolectric.buildActivity(CheckUpdateActivity::class.java).setup().get()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("${server.baseUrl}/app.apk", shadowOf(check).nextStartedActivity.dataString)
    }
}
