/*
 * Reads the mode, the SOCKS port, the tunnel choice, the delay-test URL and the routing rules from
 * MMKV settings, with a default for each when unset or invalid. The SOCKS port has two layers: the
 * stored value and a port the service sets for one session, which wins while it is above zero.
 * resetRoutingRulesetsFromPresets writes the direct-rule list that V2rayConfigManager reads.
 * initAssets copies the bundled .dat files into files/assets under a file lock.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import com.belvetec.ang.util.StartupLimits
import java.io.File
import java.io.RandomAccessFile

object SettingsManager {
    private const val PREF_MODE = "pref_mode"
    private const val PREF_SOCKS_PORT = "pref_socks_port"
    private const val PREF_USE_HEV_TUNNEL = "pref_use_hev_tunnel"
    private const val PREF_DELAY_TEST_URL = "pref_delay_test_url"
    const val PREF_ROUTING_RULESET = "pref_routing_ruleset"
    private const val VPN = "VPN"
    private const val DEFAULT_SOCKS_PORT = 10808

    /** Set by the service for one session; 0 means the configured port is in use. */
    @Volatile
    private var runtimeSocksPort = 0

    /**
     * Unset reads as VPN mode; any other stored string turns it off.
     */
    fun isVpnMode(): Boolean = (MmkvManager.decodeSettingsString(PREF_MODE) ?: VPN) == VPN

    /**
     * The port is stored as a string; non-numbers and values outside 1..65535 fall back to 10808,
     * so "70000" gives 10808.
     */
    fun getConfiguredSocksPort(): Int =
        MmkvManager.decodeSettingsString(PREF_SOCKS_PORT)?.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: DEFAULT_SOCKS_PORT

    /**
     * A runtime port above zero wins; after clearRuntimeSocksPort the stored or default port
     * applies again.
     */
    fun getSocksPort(): Int = runtimeSocksPort.takeIf { it > 0 } ?: getConfiguredSocksPort()

    fun setRuntimeSocksPort(port: Int) {
        runtimeSocksPort = port
    }

    fun clearRuntimeSocksPort() {
        runtimeSocksPort = 0
    }

    fun isUsingHevTun(): Boolean = MmkvManager.decodeSettingsBool(PREF_USE_HEV_TUNNEL, false)

    /**
     * The second URL is fixed; the first may be overridden in settings, and a blank value counts
     * as unset.
     */
    fun getDelayTestUrl(second: Boolean = false): String =
        if (second) {
            "https://www.google.com/generate_204"
        } else {
            MmkvManager.decodeSettingsString(PREF_DELAY_TEST_URL)?.takeIf { it.isNotBlank() }
                ?: "https://www.gstatic.com/generate_204"
        }

    /** Preset 2 sends all traffic through the proxy; any other preset keeps mainland and private addresses direct. */
    fun resetRoutingRulesetsFromPresets(context: Context, index: Int) {
        // Index 2 keeps only private addresses direct; every other index, including unknown ones,
        // uses the three-rule list.
        val directRules = if (index == 2) {
            listOf("geoip:private")
        } else {
            listOf("geosite:cn", "geoip:cn", "geoip:private")
        }
        // Stored comma-joined, e.g. "geosite:cn,geoip:cn,geoip:private", which routing() splits on
        // commas.
        MmkvManager.encodeSettings(PREF_ROUTING_RULESET, directRules.joinToString(","))
    }

    /**
     * Copies the bundled geo files (*.dat in assets) to the app's files, once, or again when
     * forceRestore is set. A file lock keeps two processes from copying at the same time.
     */
    fun initAssets(context: Context, assets: AssetManager, forceRestore: Boolean = false): Boolean {
        // mkdirs does nothing when the directory already exists, so repeat calls are cheap.
        val dir = File(context.filesDir, "assets").apply { mkdirs() }
        return try {
            // The lock file lives beside the copied files; the channel is closed after use, which
            // also releases any lock still held.
            RandomAccessFile(File(dir, ".lock"), "rw").channel.use { channel ->
                val lock = StartupLimits.acquireAssetLock(channel) ?: return false
                lock.use {
                    // Only .dat files at the top level of assets are copied; an empty or null
                    // listing copies nothing and still returns true.
                    assets.list("").orEmpty().filter { it.endsWith(".dat") }.forEach { name ->
                        val target = File(dir, name)
                        // Existing files are kept unless forceRestore is set; a copy cut off
                        // partway leaves a file that later calls treat as present.
                        if (forceRestore || !target.exists()) {
                            assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
                        }
                    }
                }
            }
            true
        } catch (e: Exception) {
            Log.e("sulian.v2.com", "Failed to prepare geo assets", e)
            false
        }
    }
}
