/*
 * Maps a share link's URI parts onto a new, unsaved ProfileItem. The scheme picks the protocol;
 * host, port and user part become the server fields; the fragment becomes the remarks. Query
 * parameters fill the TLS, REALITY and flow settings, with per-protocol defaults for security and
 * encryption.
 */
package com.belvetec.ang.handler

import android.net.Uri
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem

object AngConfigManager {
    /**
     * Reads a vless:// or trojan:// share link (user@host:port?params#remarks) into a profile; any
     * other link, or one without host, port or user, gives null.
     */
    fun parseShareLinkConfig(shareLink: String?): ProfileItem? {
        // A null link becomes an empty string, which then matches no scheme and returns null.
        val link = shareLink?.trim().orEmpty()
        val type = EConfigType.entries.firstOrNull {
            it.protocolScheme.isNotEmpty() && link.startsWith(it.protocolScheme, ignoreCase = true)
        } ?: return null
        val uri = runCatching { Uri.parse(link) }.getOrNull() ?: return null
        // Brackets around the host are removed when present, so "[::1]" is stored as "::1"; an
        // empty or blank host rejects the link.
        val server = uri.host?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotBlank() } ?: return null
        // A link without a port gives -1 from Uri, which falls outside 1..65535 and is rejected,
        // as is anything above 65535.
        if (uri.port !in 1..65535) return null
        // The part before "@" is the only credential and becomes the password, holding the id for
        // VLESS and the password for Trojan.
        val password = uri.userInfo?.takeIf { it.isNotBlank() } ?: return null
        val profile = ProfileItem.create(type)
        profile.remarks = uri.fragment
        profile.server = server
        profile.serverPort = uri.port.toString()
        profile.password = password
        // Without a security parameter, Trojan defaults to "tls" and VLESS to "none".
        profile.security = uri.getQueryParameter("security") ?: if (type == EConfigType.TROJAN) "tls" else "none"
        profile.sni = uri.getQueryParameter("sni")
        profile.fingerPrint = uri.getQueryParameter("fp")
        profile.publicKey = uri.getQueryParameter("pbk")
        profile.shortId = uri.getQueryParameter("sid")
        profile.flow = uri.getQueryParameter("flow")
        // VLESS defaults its encryption to "none"; Trojan leaves method null unless the link sets
        // encryption.
        profile.method = uri.getQueryParameter("encryption") ?: if (type == EConfigType.VLESS) "none" else null
        // Only the exact value "1" counts as true; "true", "0" or a missing parameter all give
        // false.
        profile.insecure = uri.getQueryParameter("allowInsecure") == "1"
        return profile
    }
}
