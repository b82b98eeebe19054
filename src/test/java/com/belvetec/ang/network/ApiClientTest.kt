package com.belvetec.ang.network

import android.content.Intent
import android.os.Looper
import apiserver.ApiServer
import com.belvetec.ang.AngApplication
import com.belvetec.ang.ui.SplashActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun initBaseUrlKeepsTheFastestCandidateAndStoresIt() = runBlocking {
        // A second candidate that answers its ping correctly but slowly.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                Thread.sleep(400)
                val body = """{"code":200,"msg":"pong"}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            server.baseUrls.add(0, "http://127.0.0.1:${slow.address.port}")
            assertEquals(server.baseUrl, ApiClient.initBaseUrl())
            assertEquals(server.baseUrl, ApiStorage.baseUrl)
        } finally {
            slow.stop(0)
        }
    }

    @Test
    fun storedBaseIsReusedAfterAGoodPingAndReplacedAfterAFailedOne() = runBlocking {
        val other = ApiServer().apply { start() }
        try {
            // A stored base that answers its ping wins over the config source.
            ApiStorage.baseUrl = other.baseUrl
            assertEquals(other.baseUrl, ApiClient.initBaseUrl())
            // One that fails its ping is replaced by the config source's.
            ApiClient.invalidateBaseUrl()
            // Nothing is expected to listen on loopback port 1, so this stored base fails its
            // ping.
            ApiStorage.baseUrl = "http://127.0.0.1:1"
            assertEquals(server.baseUrl, ApiClient.initBaseUrl())
            assertEquals(server.baseUrl, ApiStorage.baseUrl)
        } finally {
            other.stop()
        }
    }

    @Test
    fun requestSendsBodyQueryAndToken() = runBlocking {
        val inviter = server.newUser()
        val registered = ApiService.touristRegister(mapOf("invite_code" to inviter.inviteCode, "from_ad" to "ad9", "android_id" to "dev-1"))
        assertEquals(200, registered.code)
        val user = server.users.last()
        assertEquals(inviter, user.invitedBy)
        assertEquals("ad9", user.fromAd)
        // The test sends no version, yet the device entry holds 128, so the client adds
        // app_version itself.
        assertEquals("128", user.devices.single()["app_version"])

        // The stored token is sent by later ApiService calls.
        ApiStorage.token = registered.data!!.asJsonObject["token"].asString
        user.expiredAt = ApiServer.now() + 3600
        val node = ApiService.defaultNode(mapOf("node_id" to 2))
        assertEquals(200, node.code)
        assertEquals(2, node.data!!.asJsonObject["id"].asInt)

        // A success whose msg is null is still a success.
        server.route("/api/v1/user/ping2") { apiserver.Reply(200, """{"code":200,"msg":null,"data":{}}""") }
        assertEquals(200, ApiClient.request("/api/v1/user/ping2").code)
    }

    @Test
    fun unauthorizedClearsTheLoginAndReturnsToSplash() {
        ApiStorage.token = "h.eyJzdWIiOiI5In0.unknown"
        ApiStorage.nodeId = 3
        AngApplication.hasLaunched = true
        val response = runBlocking { ApiService.userInfo() }
        assertEquals(401, response.code)
        assertEquals("", ApiStorage.token)
        assertEquals(0, ApiStorage.nodeId)
        // Runs the restart posted by the 401 handling before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, started.component?.className)
        // CLEAR_TASK shows the restart discards the whole back stack.
        assertTrue((started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
        assertEquals(false, AngApplication.hasLaunched)
        // Runs main-looper tasks scheduled up to 3 s ahead, so none is left pending after the
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }
}
