/*
 * Checks how SplashActivity launches. It reads the base config into ApiStorage, then either
 * registers a tourist or, for an existing token, reports the device. When registering, it reads an
 * invite code and ad source from the clipboard. It then opens HomeActivity and finishes. setUp
 * resets AngApplication.hasLaunched because, once set, the splash goes straight to home and skips
 * all of that work.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import apiserver.ApiServer
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
        AngApplication.hasLaunched = false
    }

    @After
    fun tearDown() = server.stop()

    /** Launches the splash with [clip] on the clipboard and waits until it has opened the home screen. */
    private fun launch(clip: String? = null): SplashActivity {
        clip?.let {
            RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("", it))
        }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().windowFocusChanged(true).get()
        waitUntil { splash.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        return splash
    }

    @Test
    fun firstLaunchLoadsConfigRegistersATouristAndOpensHome() {
        val inviter = server.newUser()
        server.config["website"] = "site.example"
        server.config["systemNotice"] = "维护通知"
        // The clip form "code=<invite code>=promo" links the tourist to the inviter and records
        // "promo" as its ad source.
        launch("code=${inviter.inviteCode}=promo")
        val tourist = server.users.last()
        assertEquals(inviter, tourist.invitedBy)
        assertEquals("promo", tourist.fromAd)
        assertEquals(tourist, server.tokens[ApiStorage.token])
        assertEquals("site.example", ApiStorage.website)
        assertEquals("维护通知", ApiStorage.systemNotice)
        assertEquals(server.baseUrl, ApiStorage.payDomain)
        assertEquals(true, AngApplication.hasLaunched)

        // A second launch in the same process goes straight to Home.
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().windowFocusChanged(true).get()
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertEquals(2, server.users.size)
    }

    @Test
    fun clipboardInviteForms() {
        val inviter = server.newUser()
        // With no source after the code, fromAd becomes "sulian".
        launch("code=${inviter.inviteCode}")
        assertEquals(inviter, server.users.last().invitedBy)
        assertEquals("sulian", server.users.last().fromAd)

        // Logged out on a device the server no longer knows, so the next launch registers anew.
        server.users.last().devices.clear()
        ApiStorage.token = null
        AngApplication.hasLaunched = false
        // Text before "code=" keeps the clip from counting as an invite, so the third user
        // registers with no inviter.
        launch("hello code=${inviter.inviteCode}=x")
        assertEquals(3, server.users.size)
        assertNull(server.users.last().invitedBy)
    }

    @Test
    fun aConfigThatCannotBeReadStillOpensHome() {
        // A string where a version number is expected must not stop the splash from opening home.
        server.config["android_version"] = "1.2.8"
        launch()
    }

    @Test
    fun launchWithATokenReportsTheDevice() {
        val user = server.signIn()
        launch()
        // The device report may land after home opens, so it is polled. The user count stays at 1
        // because no tourist was registered.
        waitUntil { user.devices.isNotEmpty() }
        assertEquals(1, server.users.size)
    }

    @Test
    fun linksOpenTheCachedUrls() {
        server.stop() // no base_config, so the cached links stay as set here
        ApiStorage.customer = "https://help.example/chat"
        ApiStorage.website = "site.example"
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().windowFocusChanged(true).get()
        splash.findViewById<View>(R.id.customerEntry).performClick()
        assertEquals("https://help.example/chat", shadowOf(splash).nextStartedActivity.dataString)
        splash.findViewById<View>(R.id.tvWebsite).performClick()
        val website = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, website.action)
        assertEquals("http://site.example", website.dataString)
        // Lets the splash's own start finish inside this test.
        waitUntil { splash.isFinishing }
    }
}
