/*
 * Checks the connection test that the home tab opens while the VPN runs. It checks the TCP and
 * real delay results, a busy probe, and falling back to mobile data when Wi-Fi fails. setUp saves
 * a Trojan profile pointing at a local listening socket and a free SOCKS port, and tearDown stops
 * the service and clears CellularFallback. runStartedService builds and starts the service from
 * the last start intent, since Robolectric does not run started services by itself. A test must
 * call it after every start the app sends.
 */
package com.belvetec.ang.ui

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import apiserver.ApiServer
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.network.BoundedNetworkProbe
import com.belvetec.ang.network.CellularFallback
import com.belvetec.ang.network.PhoneNetworks
import com.belvetec.ang.network.ShadowPhoneNetwork
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import com.belvetec.ang.service.ShadowVpnServiceBuilder
import com.belvetec.ang.service.V2RayVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowPhoneNetwork::class])
class HomeConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A socket listening on a free loopback port gives the node an address the TCP check can
     * connect to; it is closed in tearDown.
     */
    private val node = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // A null prepare result means VPN permission is already granted, so starting needs no
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
        server = startApiServer()
        server.signIn()
        ApiStorage.isHomeGuideShown = true
        val profile = ProfileItem.create(EConfigType.TROJAN).apply {
            remarks = "香港 01"; server = "127.0.0.1"; serverPort = node.localPort.toString(); password = "pw"; security = "tls"
        }
        // Saves the profile and selects it as the server the VPN connects to.
        MmkvManager.setSelectServer(MmkvManager.encodeServerConfig("", profile))
        // Opens and closes a socket to find a free port, then uses it as the local SOCKS port.
        MmkvManager.encodeSettings("pref_socks_port", ServerSocket(0).use { it.localPort }.toString())
    }

    @After
    fun tearDown() {
        // Stopping the service and clearing the fallback choice keep one test's network state out
        // of the next.
        V2RayServiceManager.stopVService(app)
        CellularFallback.clear()
        node.close()
        server.stop()
    }

    /** The phone runs the service that the app started. */
    private fun runStartedService() {
        // Takes the intent off the queue, so each call handles exactly one start.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
    }

    /** With the VPN running, taps the delay entry of the home tab and returns the test dialog. */
    private fun openConnectionTest(): Pair<HomeActivity, Dialog> {
        V2RayServiceManager.startVService(app)
        runStartedService()
        val home = launch(HomeActivity::class.java)
        val delay = home.findViewById<TextView>(R.id.tvServerDelay)
        // The delay entry reads 连接检测 once the VPN is up; the tap waits for that.
        waitUntil { delay.text.toString() == "连接检测" }
        delay.performClick()
        return home to ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun HomeActivity.status() = findViewById<TextView>(R.id.tvNetworkStatus).text.toString()

    @Test
    fun connectionTestShowsTheTcpAndTheRealDelay() {
        PhoneNetworks.wifi(wifiReaches = true)
        val (home, dialog) = openConnectionTest()
        waitUntil { dialog.text(R.id.tvTcpResult).endsWith("ms") && dialog.text(R.id.tvRealResult).startsWith("连接成功") }
        assertEquals("Wi-Fi 线路正常", home.status())
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun busyProbeIsShownAsBusyAndOffersNoMobileData() {
        PhoneNetworks.wifi(wifiReaches = false)
        val started = CountDownLatch(2)
        val release = CountDownLatch(1)
        // Two probes that block until release run inside BoundedNetworkProbe; the test relies on
        // them filling it, so the screen's own probe finds it busy.
        repeat(2) { GlobalScope.launch(Dispatchers.IO) { BoundedNetworkProbe.run(60_000) { started.countDown(); release.await(); 0L } } }
        // Waits until both probes have started before the dialog is opened.
        started.await()
        try {
            val (home, dialog) = openConnectionTest()
            waitUntil { dialog.text(R.id.tvTcpResult) == "检测繁忙，请稍后重试" }
            assertEquals("", home.status())
            // A busy result offers no mobile data, so no network request was registered.
            assertTrue(shadowOf(PhoneNetworks.manager).networkCallbacks.isEmpty())
        } finally {
            // Frees the blocked probes even when an assertion fails, so they do not stay running
            // into other tests.
            release.countDown()
        }
    }

    @Test
    fun failedWifiTestSwitchesTheVpnToMobileDataWhenTheSettingIsOn() {
        // With the setting on, the switch to mobile data happens without asking.
        MmkvManager.encodeSettings(CellularFallback.SETTING, true)
        PhoneNetworks.wifi(wifiReaches = false)
        val (home, dialog) = openConnectionTest()
        // A failed Wi-Fi test registers a network callback to request mobile data.
        waitUntil { dialog.text(R.id.tvTcpResult) == "失败" && shadowOf(PhoneNetworks.manager).networkCallbacks.isNotEmpty() }
        PhoneNetworks.cellular()
        // The switch waits for the old service to stop with delays on the main looper's clock.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); shadowOf(app).peekNextStartedService() != null }
        // The new start intent names the cellular network's handle in EXTRA_NETWORK.
        assertEquals(PhoneNetworks.cellular.networkHandle, shadowOf(app).peekNextStartedService().getLongExtra(CellularFallback.EXTRA_NETWORK, 0L))
        runStartedService()
        waitUntil { home.status() == "已使用手机流量连接" }
        assertEquals(PhoneNetworks.cellular.networkHandle, CellularFallback.selectedHandle)
        assertTrue(V2RayServiceManager.isRunning())
        // Mobile data then goes away under the running tunnel: the session ends and is reported as network_lost.
        shadowOf(PhoneNetworks.manager).networkCallbacks.toList().forEach { it.onLost(PhoneNetworks.cellular) }
        // Looks through the server's event_logs for an entry whose content contains
        // stage=network_lost.
        waitUntil { !V2RayServiceManager.isRunning() && (server.extra["event_logs"] as? List<*>).orEmpty().any { "stage=network_lost" in (it as Map<*, *>)["event_content"].toString() } }
    }

    @Test
    fun mobileNetworkLostDuringTheSwitchStopsTheVpnAndShowsTheFailure() {
        MmkvManager.encodeSettings(CellularFallback.SETTING, true)
        PhoneNetworks.wifi(wifiReaches = false)
        val (home, dialog) = openConnectionTest()
        waitUntil { dialog.text(R.id.tvTcpResult) == "失败" && shadowOf(PhoneNetworks.manager).networkCallbacks.isNotEmpty() }
        PhoneNetworks.cellular()
        waitUntil { home.status() == "正在切换到手机流量…" }
        // Mobile data loses internet before the switch completes.
        PhoneNetworks.cellular(internet = false)
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); home.status() == "切换手机流量失败" }
        assertEquals(0L, CellularFallback.selectedHandle)
        assertFalse(V2RayServiceManager.isRunning())
        // No new start was sent, so the VPN stays stopped.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun failedWifiTestOffersMobileDataAndWithoutAMobileNetworkStaysOnWifi() {
        PhoneNetworks.wifi(wifiReaches = false)
        val (home, _) = openConnectionTest()
        // Without the setting the screen asks first; button1 is the dialog's positive button.
        waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.button1) != null }
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.button1).performClick()
        waitUntil { shadowOf(PhoneNetworks.manager).networkCallbacks.isNotEmpty() }
        // The system reports that no mobile network is available.
        shadowOf(PhoneNetworks.manager).networkCallbacks.single().onUnavailable()
        waitUntil { home.status() == "手机流量线路不可用" }
        assertEquals("暂时无法使用手机流量，请确认已开启移动数据", ShadowToast.getTextOfLatestToast())
        // Nothing was selected, so the VPN stays on Wi-Fi.
        assertEquals(0L, CellularFallback.selectedHandle)
    }
}
