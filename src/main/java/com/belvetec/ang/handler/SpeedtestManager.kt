/*
 * Two network probes. tcping times a plain TCP connect on the device's own route, using the first
 * address resolved within the DNS budget. getRemoteIPInfo asks a public geo-IP service through the
 * local SOCKS port, so it reports the proxy's exit address. Both return a sentinel value instead
 * of throwing.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.util.StartupLimits
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object SpeedtestManager {
    private const val IP_API_URL = "https://api.ip.sb/geoip"

    /** Milliseconds to open a TCP connection to host:port on the default route, or -1. */
    fun tcping(host: String, port: Int): Long {
        // Only the first address is tried; a failed or empty lookup returns -1 without opening a
        // socket.
        val address = StartupLimits.withDnsBudget { StartupLimits.resolve(host)?.firstOrNull() } ?: return -1L
        val started = System.nanoTime()
        return try {
            // Connect timeout is 3 seconds, so a silent host returns -1 after about that long.
            Socket().use { it.connect(InetSocketAddress(address, port), 3_000) }
            (System.nanoTime() - started) / 1_000_000
        } catch (e: Exception) {
            -1L
        }
    }

    /** "(country code) ip" of the exit as seen through the local SOCKS proxy, or null. */
    fun getRemoteIPInfo(): String? {
        // A new client per call, routed through the current SOCKS port, so runtime port changes
        // take effect; the whole call is limited to 5 seconds.
        val client = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SettingsManager.getSocksPort())))
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
        return runCatching {
            client.newCall(Request.Builder().url(IP_API_URL).build()).execute().use { response ->
                val json = JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
                // Without an "ip" field the result is null; a missing country code still yields
                // "() " before the address.
                val ip = json.get("ip")?.asString ?: return@use null
                "(${json.get("country_code")?.asString.orEmpty()}) $ip"
            }
        }.getOrNull()
    }
}
