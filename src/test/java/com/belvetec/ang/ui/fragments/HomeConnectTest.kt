/*
 * Robolectric tests drive the home tab's connect button against an in-memory API server. They
 * check the VPN service, the account state the server records, the routing choice, node switching,
 * and how each failure is toasted and logged. Each test signs in, selects node 1 and builds a
 * fresh HomeActivity, and tearDown stops the service and then the server. connect() walks the
 * whole path: it taps the button, answers the consent request, waits for the recorded service
 * intent, then creates and starts V2RayVpnService by hand, because Robolectric only records
 * service starts. Tests that need no consent step set the prepare result to null before tapping.
 */
package com.belvetec.ang.ui.fragments

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.handler.V2rayConfigManager
import com.belvetec.ang.network.ApiClient
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.service.ShadowVpnServiceBuilder
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.hj.NodeListActivity
import com.belvetec.ang.ui.signIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class HomeConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every test, so each test gets a server with fresh users,
     * nodes and extra state.
     */
    private val server = ApiServer()
    private lateinit var homeActivity: ActivityController<HomeActivity>
    private lateinit var home: HomeFragment

    @Before
    fun setUp() {
        server.start()
        // Must be set before the client resolves its base URL and before the activity is built, or
        // calls would go elsewhere.
        System.setProperty("ang.config.url", server.configUrl)
        // Done before signIn so that sign-in and every later call reach this test's server, which
        // listens on a new port each time.
        ApiClient.invalidateBaseUrl()
        server.signIn()
        // Node 1 is free, so any signed-in account may connect to it; the first test expects the
        // server to record connected_node 1.
        ApiStorage.nodeId = 1
        // setup() runs the activity through create, start and resume, so the home fragment and its
        // view exist before any click.
        homeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = homeActivity.get().supportFragmentManager.findFragmentByTag("home") as HomeFragment
    }

    @After
    fun tearDown() {
        // Stops the service before the server goes, so no running connection is carried into the
        // next test.
        V2RayServiceManager.stopVService(app)
        server.stop()
    }

    /**
     * Polls for up to 10 s and fails the test through the final assertTrue if the condition never
     * holds; a condition that is already true returns at once. Each round lets 50 ms of looper
     * time pass so posted UI work runs, then sleeps 20 ms of real time so background request
     * threads can progress.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The condition is read while holding the ApiServer companion's monitor, which the
        // server's handle() also takes, so reads of users or extra never overlap a request that is
        // changing them.
        val met = { synchronized(ApiServer) { done() } }
        while (!met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(met())
    }

    /**
     * The same button starts and stops the connection; which one happens depends on the fragment's
     * running state.
     */
    private fun tapConnect() = home.requireView().findViewById<View>(R.id.ivDisconnect).performClick()

    private fun connect() {
        tapConnect()
        // The system's VPN consent dialog is answered with OK.
        val consent = shadowOf(home.requireActivity()).nextStartedActivityForResult
        // Set after the first prepare call has already asked for consent, so any later prepare
        // call finds consent given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(home.requireActivity()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // The service is started only after the connect request answers on a background thread, so
        // this has to poll.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, intent.component?.className)
        // Runs onCreate and then onStartCommand with start id 1 on the recorded intent, standing
        // in for the system starting the service.
        Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
        waitUntil { home.isRunningUi }
    }

    /**
     * A missing or non-list event_logs entry gives an empty list, so a wait on it keeps polling
     * instead of failing.
     */
    private fun eventLogs(name: String) =
        (server.extra["event_logs"] as? List<*>).orEmpty().map { it as Map<*, *> }.filter { it["event_name"] == name }

    private fun failureLogs() = eventLogs("android_node_connect_failed")

    @Test
    fun connectStartsTheVpnOnTheChosenNodeAndDisconnectStopsIt() {
        connect()
        assertTrue(V2RayServiceManager.isRunning())
        assertEquals(1, server.users.single().extra["connected_node"])
        // smart is the route mode when no routing tab has been chosen.
        assertEquals("smart", server.users.single().extra["route_mode"])

        tapConnect()
        // Waits for both the UI and the server, because the disconnect call reaches the server
        // after the UI has already changed.
        waitUntil { !home.isRunningUi && !server.users.single().extra.containsKey("connected_node") }
        assertFalse(V2RayServiceManager.isRunning())
    }

    /**
     * The tab opens a choice dialog, and the option is clicked inside the newest dialog.
     */
    private fun chooseRouting(tab: Int, option: Int) {
        home.requireView().findViewById<View>(tab).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    @Test
    fun globalRoutingIsStoredSentAndAppliedAndRefusedWhileConnected() {
        chooseRouting(R.id.tvGlobalMode, R.id.optionGlobal)
        // Choosing global stores tab index 1 before any connection exists.
        assertEquals(1, MmkvManager.decodeSettingsInt("home_routing_tab", 0))
        connect()
        assertEquals("global", server.users.single().extra["route_mode"])
        // Builds the config from the selected profile: the global config keeps the geoip:private
        // rule and has no geosite:cn rule.
        val config = V2rayConfigManager.getV2rayConfig(app, MmkvManager.getSelectServer()!!).content
        assertTrue("geoip:private" in config && "geosite:cn" !in config)

        // While connected, the change is refused with a toast and the stored tab stays at 1.
        chooseRouting(R.id.tvSmartMode, R.id.optionSmart)
        assertEquals("连接中不能切换模式", ShadowToast.getTextOfLatestToast())
        assertEquals(1, MmkvManager.decodeSettingsInt("home_routing_tab", 0))
    }

    @Test
    fun aCustomNodeIsSavedFromItsShareLink() {
        // Turns node 1 into a custom node whose share link points at this server's own port.
        server.nodes[0].props += mapOf(
            "nodeType" to "custom",
            "shareLink" to "vless://0b6f2a5e-4b1c-4d8e-9f7a-2c3d4e5f6a7b@127.0.0.1:${server.port}?security=reality&pbk=PK&sid=ab&fp=chrome#HK",
        )
        connect()
        val profile = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!
        assertEquals(EConfigType.VLESS, profile.configType)
        // remarks comes from the link's fragment, while publicKey, shortId and security come from
        // its pbk, sid and security query fields.
        assertEquals(listOf("HK", "PK", "ab", "reality"), listOf(profile.remarks, profile.publicKey, profile.shortId, profile.security))
    }

    @Test
    fun choosingAnotherNodeInTheListSwitchesTheRunningConnection() {
        // Node 2 is not free, so the account gets an hour of member time to be allowed to switch
        // to it.
        server.users.single().expiredAt = ApiServer.now() + 3600
        connect()
        val list = Robolectric.buildActivity(NodeListActivity::class.java).setup().get()
        val nodes = list.findViewById<RecyclerView>(R.id.rvNodes)
        // Waits until row 2 is bound, meaning the three nodes have loaded, before clicking a row.
        waitUntil { nodes.findViewHolderForAdapterPosition(2) != null }
        // Row 1 is the second node; a successful pick finishes the list and updates ApiStorage and
        // the server.
        nodes.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil { list.isFinishing }
        assertEquals(listOf<Any?>(2, "日本 01"), listOf(ApiStorage.nodeId, ApiStorage.nodeName))
        assertEquals(2, server.users.single().extra["connected_node"])

        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // The switch starts the service again; start id 2 marks it as the second start command.
        Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        waitUntil { home.isRunningUi }
        // The password handed out for node 2 shows that the profile was replaced rather than
        // reused.
        assertEquals("node2-user1", MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.password)
    }

    @Test
    fun aRefusedSwitchInTheListKeepsTheConnectedNodeOnTheHomeTab() {
        connect()
        home.requireView().findViewById<View>(R.id.nodeEntryArea).performClick()
        // Builds the list from the intent that the home activity actually started.
        val list = Robolectric.buildActivity(NodeListActivity::class.java, shadowOf(homeActivity.get()).nextStartedActivity).setup().get()
        val nodes = list.findViewById<RecyclerView>(R.id.rvNodes)
        waitUntil { nodes.findViewHolderForAdapterPosition(2) != null }
        // 日本 01 is for members only and this account is not one.
        nodes.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil { list.isFinishing }
        assertEquals("切换节点失败，请重新连接", ShadowToast.getTextOfLatestToast())
        // Pausing and resuming makes the home tab read its node again, which must still be the
        // first node.
        homeActivity.pause().resume()
        assertEquals("香港 01", home.requireView().findViewById<TextView>(R.id.tvServerName).text.toString())
        assertEquals(1, server.users.single().extra["connected_node"])
    }

    /**
     * Consent is not pre-granted here, so the tap leads to the consent request, which is then
     * cancelled.
     */
    @Test
    fun refusedConsentOffersToAskAgainAndLogsTheResult() {
        tapConnect()
        val consent = shadowOf(home.requireActivity()).nextStartedActivityForResult
        shadowOf(home.requireActivity()).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("重新申请", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // result=0 is RESULT_CANCELED, and prepared=false records that consent was still missing.
        waitUntil { eventLogs("VPN授权").any { it["event_content"] == "result=0;prepared=false;check_failed=false" } }
        assertFalse(home.isRunningUi)
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun anUndecryptablePayloadIsAFaultReportedAndNothingStarts() {
        ShadowVpnService.setPrepareResult(null)
        // Replaces the node answer with a data value the app cannot decrypt.
        server.route("/api/v1/user/connect_node") { server.ok(mapOf("data" to "bm90IGVuY3J5cHRlZA==")) }
        tapConnect()
        waitUntil { ShadowToast.getTextOfLatestToast() == "当前节点配置故障" }
        waitUntil { failureLogs().any { "stage=validate" in it["event_content"].toString() } }
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun aMissingPayloadIsReported() {
        ShadowVpnService.setPrepareResult(null)
        // An empty data string is logged as a missing payload, not as a decryption failure.
        server.route("/api/v1/user/connect_node") { server.ok(mapOf("data" to "")) }
        tapConnect()
        waitUntil { failureLogs().any { "encrypted_payload_missing" in it["event_content"].toString() } }
        assertFalse(home.isRunningUi)
    }

    @Test
    fun aServiceStartFailureIsShownAndReported() {
        ShadowVpnService.setPrepareResult(null)
        // An address that is not a host gets past the request and fails when the connection is
        // being started.
        server.nodes[0].props["ip"] = "not a host"
        tapConnect()
        waitUntil { ShadowToast.getTextOfLatestToast() == "连接启动失败，请重试" }
        waitUntil { failureLogs().any { "invalid_server_address" in it["event_content"].toString() } }
        assertFalse(home.isRunningUi)
    }

    @Test
    fun anAccountChangeDuringTheRequestDropsTheAnswer() {
        ShadowVpnService.setPrepareResult(null)
        // The handler runs on the server thread of the same process, so it swaps the app's stored
        // token to another account before the reply arrives.
        server.route("/api/v1/user/connect_node") {
            ApiStorage.token = server.issueToken(server.newUser())
            server.ok(mapOf("data" to "x"))
        }
        tapConnect()
        // The loading mask going away marks the end of the request, after which neither the UI nor
        // the service may show a connection.
        waitUntil { home.requireView().findViewById<View>(R.id.connectionLoadingMask).visibility != View.VISIBLE }
        assertFalse(home.isRunningUi)
        assertNull(shadowOf(app).peekNextStartedService())
        // The dropped answer must not surface as this toast.
        assertNotEquals("Account changed; retry connection", ShadowToast.getTextOfLatestToast())
    }
}
