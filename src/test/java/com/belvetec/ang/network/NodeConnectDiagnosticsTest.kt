package com.belvetec.ang.network

import android.os.SystemClock
import apiserver.ApiServer
import com.belvetec.ang.ui.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeConnectDiagnosticsTest {
    @Suppress("UNCHECKED_CAST")
    private fun ApiServer.logs() = extra["event_logs"] as? List<Map<String, Any?>> ?: emptyList()

    @Test
    fun failuresAreKeptWhileTheServerIsDownAndSentInOrderLater() {
        val down = startApiServer()
        down.signIn()
        // The base is chosen while this server is up, and the server is stopped right after.
        kotlinx.coroutines.runBlocking { ApiClient.initBaseUrl() }
        down.stop()
        NodeConnectDiagnostics.reportFailure(NodeConnectDiagnostics.newAttemptId(), "connect", 7, "vpn_prepare_failed", SystemClock.elapsedRealtime())
        waitUntil { ApiStorage.nodeConnectDiagnostics.orEmpty().contains("vpn_prepare_failed") }
        NodeConnectDiagnostics.reportFailure(NodeConnectDiagnostics.newAttemptId(), "api", 8, "timeout", SystemClock.elapsedRealtime(), apiCode = -2)
        // A cancelled attempt is not a failure.
        NodeConnectDiagnostics.reportFailure(NodeConnectDiagnostics.newAttemptId(), "api", 9, "user_cancelled", SystemClock.elapsedRealtime())
        waitUntil { ApiStorage.nodeConnectDiagnostics.orEmpty().contains("reason\\u003dtimeout") }

        val server = startApiServer()
        NodeConnectDiagnostics.flushPending()
        // Three reports but two logs, because the cancelled attempt was not kept.
        waitUntil { server.logs().size == 2 }
        val contents = server.logs().map { it["event_content"].toString() }
        assertTrue(contents[0].startsWith("stage=vpn_prepare;node=7;reason=vpn_prepare_failed;"))
        // The second report carries its apiCode of -2 and the app version 128.
        assertTrue(contents[1].contains(";api=-2;app=128;"))
        assertEquals("android_node_connect_failed", server.logs()[0]["event_name"])
        waitUntil { ApiStorage.nodeConnectDiagnostics == null }
        assertNull(ApiStorage.nodeConnectDiagnostics)
        server.stop()
    }
}
