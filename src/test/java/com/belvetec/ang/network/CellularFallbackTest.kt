/*
 * Checks that a cellular network which loses internet between the request and the selection is
 * refused. The request runs on Unconfined, so it runs inside async until it suspends and resumes
 * on whichever thread wakes it. PhoneNetworks.cellular() idles the main looper, which lets
 * getCompleted read the lease without blocking.
 */
package com.belvetec.ang.network

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneNetwork::class])
class CellularFallbackTest {
    @Test
    fun mobileNetworkLostBeforeTheSwitchIsNotSelected() {
        PhoneNetworks.wifi(wifiReaches = false)
        val pending = GlobalScope.async(Dispatchers.Unconfined) { CellularFallback.request(RuntimeEnvironment.getApplication()) }
        PhoneNetworks.cellular()
        val lease = pending.getCompleted()!!
        PhoneNetworks.cellular(internet = false)
        assertFalse(CellularFallback.select(lease))
        // A handle of 0 shows nothing was selected.
        assertEquals(0L, CellularFallback.selectedHandle)
    }
}
