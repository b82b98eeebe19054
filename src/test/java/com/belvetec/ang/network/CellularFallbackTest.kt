package com.belvetec.ang.network

import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CellularFallbackTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val callbacks get() = shadowOf(PhoneNetworks.manager).networkCallbacks

    fun request() = GlobalScope.async(Dispatchers.Unconfined) { CellularFallback.request(context) }

    @Test
    fun wifiThatCannotReachTheNodeFallsBackToCellular() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { node ->
        PhoneNetworks.wifi(wifiReaches = false)
        val wifi = CellularFallback.wifi(context)!!
        assertEquals(PhoneNetworks.wifi, wifi)
        assertEquals(-1L, runBlocking { CellularFallback.tcp(wifi, "127.0.0.1", node.localPort) })

        val pending = request()
        PhoneNetworks.cellular()
        val lease = pending.getCompleted()!!
        assertEquals(PhoneNetworks.cellular, lease.network)
        assertTrue(runBlocking { CellularFallback.tcp(lease.network!!, "127.0.0.1", node.localPort) } >= 0)
        assertTrue(CellularFallback.select(lease))
        assertEquals(PhoneNetworks.cellular.networkHandle, CellularFallback.selectedHandle)
        CellularFallback.clear()
    }

    @Test
    fun noMobileNetworkGivesNoLease() {
        PhoneNetworks.wifi(wifiReaches = false)
        val pending = request()
        // The platform answers a request that no network can meet with onUnavailable.
        callbacks.single().onUnavailable()
        assertNull(pending.getCompleted())
        assertTrue(callbacks.isEmpty())
    }

    @Test
    fun mobileNetworkLostBeforeTheSwitchIsNotSelected() {
        PhoneNetworks.wifi(wifiReaches = false)
        val pending = request()
        PhoneNetworks.cellular()
        val lease = pending.getCompleted()!!
        PhoneNetworks.cellular(internet = false)
        assertFalse(CellularFallback.select(lease))
        assertEquals(0L, CellularFallback.selectedHandle)
    }
}
