/*
 * Drives the VPN and proxy-only services under Robolectric, with ShadowVpnServiceBuilder standing
 * in for the tunnel. Each test stores a Trojan profile aimed at node, a loopback socket that
 * accepts connections, and picks a free SOCKS port. Every UI broadcast is recorded as a key and
 * content pair. startVService only queues the start, so startService takes the queued intent and
 * runs the service's create and startCommand. Assertions go by the last message key, by isRunning
 * and by the tile state, and tearDown stops the service and closes node.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.service.quicksettings.Tile
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.util.MessageUtil
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class V2RayVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messages = mutableListOf<Pair<Int, String>>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            messages += intent.getIntExtra("key", 0) to intent.getStringExtra("content").orEmpty()
        }
    }
    /**
     * A backlog of 50 on loopback; nothing is read or written, the socket only has to accept.
     */
    private val node = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Before
    fun setUp() {
        // A null prepare result means VPN permission is already granted, so no consent intent is
        // needed.
        ShadowVpnService.setPrepareResult(null)
        ContextCompat.registerReceiver(app, receiver, IntentFilter("sulian.v2.com.action.activity"), ContextCompat.RECEIVER_NOT_EXPORTED)
        val profile = ProfileItem.create(EConfigType.TROJAN).apply {
            remarks = "香港 01"; server = "127.0.0.1"; serverPort = node.localPort.toString(); password = "pw"; security = "tls"
        }
        MmkvManager.setSelectServer(MmkvManager.encodeServerConfig("", profile))
        // Binding port 0 and closing at once yields a port that is free at that moment.
        MmkvManager.encodeSettings("pref_socks_port", ServerSocket(0).use { it.localPort }.toString())
    }

    @After
    fun tearDown() {
        V2RayServiceManager.stopVService(app)
        node.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startService(service: Class<out Service> = V2RayVpnService::class.java, startId: Int = 1) {
        // nextStartedService takes the next queued start intent off the shadow, so each call
        // consumes one start.
        val intent = shadowOf(app).nextStartedService
        assertEquals(service.name, intent.component?.className)
        Robolectric.buildService(service, intent).create().startCommand(0, startId)
        idle()
    }

    @Test
    fun startsTheCoreOnTheTunnelAnswersQueriesAndDelayThenStops() {
        V2RayServiceManager.startVService(app)
        startService()
        assertTrue(messages.toString(), V2RayServiceManager.isRunning())
        // After a successful start the last message is keyed 31.
        assertEquals(31, messages.last().first)

        // While running, a key-1 message from the UI is answered with key 11.
        MessageUtil.sendMsg2Service(app, 1, "")
        idle()
        assertEquals(11, messages.last().first)

        // The key-61 reply to a ping request isn't immediate, so the loop idles and polls for up
        // to 5 s.
        MessageUtil.sendMsg2Service(app, 6, "")
        val end = System.currentTimeMillis() + 5_000
        while (messages.none { it.first == 61 } && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        // The reply content doubles as the failure message and must begin with the service's
        // success text.
        assertTrue(messages.first { it.first == 61 }.second, messages.first { it.first == 61 }.second.startsWith("连接成功"))

        V2RayServiceManager.stopVService(app)
        idle()
        assertFalse(V2RayServiceManager.isRunning())
        assertEquals(41, messages.last().first)
    }

    @Test
    fun proxyModeRunsTheCoreWithoutATunnel() {
        MmkvManager.encodeSettings("pref_mode", "PROXY")
        V2RayServiceManager.startVService(app)
        startService(V2RayProxyOnlyService::class.java)
        assertEquals(31, messages.last().first)
        assertTrue(V2RayServiceManager.isRunning())
    }

    @Test
    fun anOccupiedSocksPortMovesTheSessionToAFreePort() {
        val port = MmkvManager.decodeSettingsString("pref_socks_port")!!.toInt()
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).use {
            V2RayServiceManager.startVService(app)
            startService()
            // No 32 means the busy port did not fail the start.
            assertTrue(messages.none { it.first == 32 })
            // The service has queued a further start of itself, which runs here as startId 2 while
            // the port is still held.
            startService(startId = 2)
        }
        assertEquals(31, messages.last().first)
        // The session ends on a port other than the blocked one.
        assertTrue(SettingsManager.getSocksPort() != port)
    }

    @Test
    fun aProfileTheCoreCannotUseFailsTheStartAndStopsTheService() {
        val guid = MmkvManager.getSelectServer()!!
        // An empty serverPort makes config generation fail.
        MmkvManager.encodeServerConfig(guid, MmkvManager.decodeServerConfig(guid)!!.apply { serverPort = "" })
        V2RayServiceManager.startVService(app)
        startService()
        // Exactly two messages arrive: 32 with the failure reason, then 41, the same key a stop
        // ends with.
        assertEquals(listOf(32 to "config_generation_failed", 41 to ""), messages)
        assertFalse(V2RayServiceManager.isRunning())
    }

    @Test
    fun theTileStartsTheSelectedServerAndAsksForOneWhenNoneIs() {
        // The tile's click goes through the same start path, so startService still finds the
        // queued intent.
        val tile = Robolectric.buildService(QSTileService::class.java).create().get()
        tile.onClick()
        startService()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertTrue(V2RayServiceManager.isRunning())
        tile.onClick()
        idle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // With no server selected, a click shows the first-use toast and the tile stays inactive
        // instead of starting.
        MmkvManager.setSelectServer("")
        tile.onClick()
        assertEquals(app.getString(R.string.app_tile_first_use), ShadowToast.getTextOfLatestToast())
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
