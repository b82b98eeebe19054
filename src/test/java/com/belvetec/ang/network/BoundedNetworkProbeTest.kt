/*
 * Checks that a probe blocking past its 100 ms limit returns -1 and calls onCancel, rather than
 * waiting the full 10 s.
 */
package com.belvetec.ang.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class BoundedNetworkProbeTest {
    @Test
    fun stuckProbeTimesOutAndIsCancelled() = runBlocking {
        var cancelled = false
        val result = BoundedNetworkProbe.run(timeoutMs = 100, onCancel = { cancelled = true }) {
            Thread.sleep(10_000); 1L
        }
        assertEquals(-1L, result)
        assertEquals(true, cancelled)
    }
}
