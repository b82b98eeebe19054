package com.belvetec.ang.network

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class BoundedNetworkProbeTest {
    @Test
    fun thirdProbeIsBusyWhileTwoRunAndAStuckProbeTimesOut() = runBlocking {
        val release = CountDownLatch(1)
        val started = CountDownLatch(2)
        val stuck = List(2) {
            async(Dispatchers.IO) {
                BoundedNetworkProbe.run(timeoutMs = 60_000) { started.countDown(); release.await(); 7L }
            }
        }
        started.await(5, TimeUnit.SECONDS)
        assertEquals(BoundedNetworkProbe.BUSY, BoundedNetworkProbe.run { 1L })
        release.countDown()
        assertEquals(listOf(7L, 7L), stuck.map { it.await() })

        var cancelled = false
        val result = BoundedNetworkProbe.run(timeoutMs = 100, onCancel = { cancelled = true }) {
            Thread.sleep(10_000); 1L
        }
        assertEquals(-1L, result)
        assertEquals(true, cancelled)
    }
}
