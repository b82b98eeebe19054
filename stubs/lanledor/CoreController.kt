// Stand-in for the native VPN core library (package lanledor): a plain core that takes the app's
// JSON config, holds its SOCKS inbound port, reports start and stop through the callback, measures
// delay by connecting to the configured server and counts the bytes it sent there.
package lanledor

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile
    var isRunning = false
        private set

    private var inbound: ServerSocket? = null
    private var proxyTag = "proxy"
    private var serverHost = ""
    private var serverPort = 0
    private val traffic = ConcurrentHashMap<String, AtomicLong>()

    /** Throws when the config has no socks inbound or no server, or when the inbound port is taken. */
    @Synchronized
    fun startLoop(config: String, tunFd: Int) {
        if (isRunning) return
        val root = JsonParser.parseString(config).asJsonObject
        val socks = root.getAsJsonArray("inbounds").map { it.asJsonObject }
            .first { it.get("protocol").asString == "socks" }
        val proxy = root.getAsJsonArray("outbounds")[0].asJsonObject
        val settings = proxy.getAsJsonObject("settings")
        val target: JsonObject = (settings.getAsJsonArray("vnext") ?: settings.getAsJsonArray("servers"))[0].asJsonObject
        serverHost = target.get("address").asString
        serverPort = target.get("port").asInt
        proxyTag = proxy.get("tag")?.asString ?: "proxy"
        // The socket is bound but never accepts, and tunFd only appears in the status, so no
        // traffic flows, unlike the native core.
        inbound = ServerSocket().apply {
            bind(InetSocketAddress(socks.get("listen")?.asString ?: "127.0.0.1", socks.get("port").asInt))
        }
        isRunning = true
        handler.startup()
        handler.onEmitStatus(0, "started: socks ${inbound?.localPort}, tun fd $tunFd")
    }

    @Synchronized
    fun stopLoop() {
        if (!isRunning) return
        inbound?.close()
        inbound = null
        isRunning = false
        handler.onEmitStatus(0, "stopped")
    }

    /** Milliseconds to connect to the configured server; the request line for url is sent there and counted as uplink. */
    fun measureDelay(url: String): Long {
        check(isRunning) { "{\"error\":\"core not running\"}" }
        val host = Lanledor.protector?.resolveHost(serverHost)?.takeIf { it.isNotBlank() } ?: serverHost
        val started = System.nanoTime()
        // Times only the TCP connect and reads nothing back, where the native core fetches url
        // through the proxy.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, serverPort), 3_000)
            val elapsed = (System.nanoTime() - started) / 1_000_000
            val request = "HEAD $url HTTP/1.1\r\n\r\n".toByteArray()
            socket.getOutputStream().write(request)
            traffic.getOrPut("$proxyTag>>>uplink") { AtomicLong() }.addAndGet(request.size.toLong())
            return elapsed
        }
    }

    /** Bytes counted for tag and link ("uplink"/"downlink") since the last query. */
    fun queryStats(tag: String, link: String): Long = traffic.remove("$tag>>>$link")?.get() ?: 0L
}
