package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.util.StartupLimits
import com.belvetec.ang.util.Utils
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Builds the core's JSON config for a saved server. */
object V2rayConfigManager {
    /**
     * content is empty whenever status is false.
     */
    data class ConfigResult(val status: Boolean, val content: String = "")

    fun getV2rayConfig(context: Context, guid: String): ConfigResult {
        /**
         * An unknown or unreadable guid returns false status.
         */
        val config = MmkvManager.decodeServerConfig(guid) ?: return ConfigResult(false)
        val outbound = proxyOutbound(config) ?: return ConfigResult(false)
        val root = JsonObject().apply {
            add("log", JsonObject().apply { addProperty("loglevel", "warning") })
            add("inbounds", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("tag", "socks")
                    addProperty("listen", "127.0.0.1")
                    // Uses getSocksPort, so a session's runtime port, when set, is written into
                    // the config.
                    addProperty("port", SettingsManager.getSocksPort())
                    addProperty("protocol", "socks")
                    add("settings", JsonObject().apply {
                        addProperty("auth", "noauth")
                        addProperty("udp", true)
                    })
                })
            })
            // The "proxy" and "direct" tags here are the targets that the routing rules name.
            add("outbounds", JsonArray().apply {
                add(outbound)
                add(JsonObject().apply { addProperty("tag", "direct"); addProperty("protocol", "freedom") })
            })
            add("routing", routing())
            // The dns block appears only when the server is a hostname that resolved.
            hosts(config.server)?.let { add("dns", it) }
            add("stats", JsonObject())
        }
        return ConfigResult(true, GsonBuilder().setPrettyPrinting().create().toJson(root))
    }

    private fun proxyOutbound(config: ProfileItem): JsonObject? {
        // A blank server or a port that is not a number makes the whole config fail.
        val server = config.server?.takeIf { it.isNotBlank() } ?: return null
        val port = config.serverPort?.toIntOrNull() ?: return null
        val settings = when (config.configType) {
            EConfigType.VLESS -> JsonObject().apply {
                add("vnext", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", server)
                        addProperty("port", port)
                        add("users", JsonArray().apply {
                            add(JsonObject().apply {
                                addProperty("id", config.password)
                                // Encryption defaults to "none" when the profile has no method.
                                addProperty("encryption", config.method ?: "none")
                                // flow is omitted when null or blank.
                                config.flow?.takeIf { it.isNotBlank() }?.let { addProperty("flow", it) }
                            })
                        })
                    })
                })
            }
            EConfigType.TROJAN -> JsonObject().apply {
                add("servers", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", server)
                        addProperty("port", port)
                        addProperty("password", config.password)
                    })
                })
            }
            else -> return null
        }
        // A null security becomes an empty string; only "reality" and "tls" add a settings block,
        // so "none" or an empty value gives a plain TCP stream.
        val security = config.security.orEmpty()
        val stream = JsonObject().apply {
            addProperty("network", "tcp")
            addProperty("security", security)
            when (security) {
                "reality" -> add("realitySettings", JsonObject().apply {
                    addProperty("serverName", config.sni)
                    addProperty("fingerprint", config.fingerPrint)
                    addProperty("publicKey", config.publicKey)
                    addProperty("shortId", config.shortId)
                })
                "tls" -> add("tlsSettings", JsonObject().apply {
                    addProperty("serverName", config.sni)
                    // A null insecure flag counts as false.
                    addProperty("allowInsecure", config.insecure == true)
                    config.fingerPrint?.let { addProperty("fingerprint", it) }
                })
            }
        }
        return JsonObject().apply {
            addProperty("tag", "proxy")
            // The enum name, lowercased, is the protocol: VLESS gives "vless".
            addProperty("protocol", config.configType.name.lowercase())
            add("settings", settings)
            add("streamSettings", stream)
        }
    }

    /** The routing mode's direct rules (SettingsManager.resetRoutingRulesetsFromPresets); the rest goes to the proxy. */
    private fun routing(): JsonObject {
        // With no stored ruleset, the same three rules as the non-2 presets apply; blank pieces
        // from extra commas are dropped.
        val direct = (MmkvManager.decodeSettingsString(SettingsManager.PREF_ROUTING_RULESET)
            ?: "geosite:cn,geoip:cn,geoip:private").split(',').filter { it.isNotBlank() }
        // Entries are sorted by prefix; anything without geosite: or geoip: is dropped.
        val domains = JsonArray().apply { direct.filter { it.startsWith("geosite:") }.forEach { add(it) } }
        val ips = JsonArray().apply { direct.filter { it.startsWith("geoip:") }.forEach { add(it) } }
        return JsonObject().apply {
            // IPIfNonMatch means a domain that matches no domain rule is resolved so the IP rules
            // can be tried.
            addProperty("domainStrategy", "IPIfNonMatch")
            add("rules", JsonArray().apply {
                // Empty lists get no rule, so preset 2 yields only the ip rule and the catch-all.
                if (domains.size() > 0) add(rule("direct").apply { add("domain", domains) })
                if (ips.size() > 0) add(rule("direct").apply { add("ip", ips) })
                // The last rule catches all TCP and UDP, so anything not matched as direct goes to
                // the proxy.
                add(rule("proxy").apply { addProperty("network", "tcp,udp") })
            })
        }
    }

    private fun rule(outboundTag: String) = JsonObject().apply {
        addProperty("type", "field")
        addProperty("outboundTag", outboundTag)
    }

    /** A server given by name is resolved once, within the caller's DNS budget, so the core need not look it up. */
    private fun hosts(server: String?): JsonObject? {
        // IP literals and empty servers need no hosts entry.
        if (server.isNullOrBlank() || Utils.isPureIpAddress(server)) return null
        // Only the first address is used; a failed lookup leaves the core to resolve the name
        // itself.
        val address = StartupLimits.resolve(server)?.firstOrNull()?.hostAddress ?: return null
        return JsonObject().apply { add("hosts", JsonObject().apply { addProperty(server, address) }) }
    }
}
