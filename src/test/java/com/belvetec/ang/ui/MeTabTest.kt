/*
 * Opens HomeActivity on the "me" tab through the target_tab extra, signed in as an email user from
 * the local API server. It checks the profile: title, invite code, VIP text, days left and
 * balance. It also checks the clipboard copies, the entries that start other screens, and that
 * logging out leads to a fresh tourist account. Values from the server are polled; started screens
 * are read through nextStartedActivity.
 */
package com.belvetec.ang.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import apiserver.ApiServer
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    private val context = org.robolectric.RuntimeEnvironment.getApplication()

    private fun openMeTab(): HomeActivity = Robolectric.buildActivity(
        HomeActivity::class.java, Intent(context, HomeActivity::class.java).putExtra("target_tab", "me"),
    ).setup().get()

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun meTabShowsTheProfileCopiesAndOpensEachEntry() {
        // expiredAt is in Unix seconds: three days plus 60 seconds from now, so seconds spent
        // during the test cannot take it below three whole days and the screen shows "3天". A
        // balance of 12.5 shows with two decimals as "12.50", and vipLevel 2 gives the SVIP title.
        val user = server.emailUser().apply { balance = 12.5; vipLevel = 2; expiredAt = System.currentTimeMillis() / 1000 + 3 * 86400 + 60 }
        val home = openMeTab()
        waitUntil { home.text(R.id.meLoginTitle) == user.email }
        assertEquals("邀请码：${user.inviteCode}", home.text(R.id.meLoginSubtitle))
        assertEquals("SVIP 超级会员", home.text(R.id.meVipTitle))
        assertEquals("3天", home.text(R.id.meVipRemainValue))
        assertEquals("12.50", home.text(R.id.meBalanceValue))
        // The FAQ preview rows fill in from the server separately from the profile.
        waitUntil { home.text(R.id.question2) == "节点连接没网络怎么做？" }

        // The subtitle copies the invite code, and the email copy button copies the email.
        home.findViewById<View>(R.id.meLoginSubtitle).performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals(user.inviteCode, clipboard.primaryClip!!.getItemAt(0).text.toString())
        home.findViewById<View>(R.id.meEmailCopy).performClick()
        assertEquals(user.email, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Each click consumes one started intent, so every entry must start exactly its own
        // screen, or the comparisons shift.
        mapOf(
            R.id.actionAbout to AboutActivity::class.java, R.id.actionPassword to EditPasswordActivity::class.java,
            R.id.actionDownload to TeamActivity::class.java,
        ).forEach { (id, screen) ->
            home.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component?.className)
        }
        // The question3 row opens the FAQ with expanded_index 2, the zero-based position of that
        // question.
        home.findViewById<View>(R.id.question3).performClick()
        val faq = shadowOf(home).nextStartedActivity
        assertEquals(QuestionActivity::class.java.name, faq.component?.className)
        assertEquals(2, faq.getIntExtra("expanded_index", -1))
    }

    @Test
    fun logoutGoesBackToANewTouristAccount() {
        val user = server.emailUser()
        val home = openMeTab()
        waitUntil { home.text(R.id.meLoginTitle) == user.email }
        home.findViewById<View>(R.id.actionLogout).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { home.text(R.id.meLoginTitle) == "登录/注册" }
        // After logout, the stored token belongs to a different server user whose identity is 1,
        // whereas emailUser sets identity 2. HomeActivity is started again.
        val tourist = server.tokens[ApiStorage.token]!!
        assertNotEquals(user, tourist)
        assertEquals(1, tourist.identity)
        assertEquals(HomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}
