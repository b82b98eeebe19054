/*
 * Checks TeamActivity's invitee list against the local API server. Only users invited by the
 * signed-in user appear, ten per page, and a page that fails is requested again on a later scroll.
 * The invite buttons copy ApiStorage's invite URL joined with the code and open RecommendActivity.
 * The second test covers the empty state and a row whose email is null.
 */
package com.belvetec.ang.ui

import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import apiserver.meScreensRoutes
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityTeamBinding
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TeamActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun listsTheTeamPageByPageCopiesTheInviteLinkAndOpensMoreWays() {
        val me = server.signIn()
        // Twelve invitees plus one stranger, so the first page shows 10 rows and the full list 12.
        repeat(12) { i -> server.newUser().apply { invitedBy = me; email = "friend$i@example.com" } }
        server.newUser().email = "stranger@example.com"
        ApiStorage.setInviteUrl("https://invite.example/?code=")
        ApiStorage.setUserInviteCode(me.inviteCode)
        val activity = launch(TeamActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.teamList)

        waitUntil { list.count() == 10 }
        // Lets the first page lay out before the scroll that asks for page 2.
        settle()
        // Page 2 fails once; the next scroll asks for it again.
        var failed = false
        // Replaces the handler so the next page request fails with 500. meScreensRoutes later
        // restores the normal routes.
        server.route("/api/v1/user/team_list") { failed = true; server.fail(500, "busy") }
        list.scrollBy(0, 5_000)
        waitUntil { failed }
        server.meScreensRoutes()
        // Each poll scrolls up and back down to trigger loading more again, until the second page
        // arrives and the count reaches 12.
        waitUntil {
            list.scrollBy(0, -5_000)
            list.scrollBy(0, 5_000)
            list.count() == 12
        }

        activity.findViewById<View>(R.id.btnCopyInviteLink).performClick()
        // The copied link is the stored invite URL with the user's invite code appended.
        assertEquals("https://invite.example/?code=${me.inviteCode}", activity.clipText())
        activity.findViewById<View>(R.id.btnMoreInviteWays).performClick()
        assertEquals(RecommendActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun anEmptyTeamShowsTheEmptyTextAndAMemberWithoutEmailARow() {
        server.signIn()
        val activity = launch(TeamActivity::class.java)
        waitUntil { activity.findViewById<View>(R.id.emptyText).isVisible }
        assertFalse(activity.findViewById<View>(R.id.teamList).isVisible)
        // The hand-written binding finds each view it binds in the same layout.
        assertFalse(ActivityTeamBinding.inflate(activity.layoutInflater).emptyText.isVisible)
        // A member without an email (a tourist) still gets a row.
        server.route("/api/v1/user/team_list") { apiserver.Reply(200, """{"code":200,"msg":"ok","data":{"list":[{"email":null,"register_time":1,"vip_level":0}]}}""") }
        val withTourist = launch(TeamActivity::class.java)
        waitUntil { withTourist.findViewById<RecyclerView>(R.id.teamList).count() == 1 }
    }
}
