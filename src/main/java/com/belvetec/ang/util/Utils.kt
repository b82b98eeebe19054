/*
 * Stateless helpers for URL and IP-literal checks, receiver flags and opening a URI in another
 * app.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import java.net.URI

object Utils {
    /** An absolute URL with a scheme and a host. */
    fun isValidUrl(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        // URI throws on bad syntax, which gives false. A relative path has no scheme and a
        // mailto-style URI has no host, so both are false too.
        return runCatching { URI(value.trim()).let { !it.scheme.isNullOrBlank() && !it.host.isNullOrBlank() } }
            .getOrDefault(false)
    }

    /** A literal IPv4 or IPv6 address; host names are never resolved here. */
    fun isPureIpAddress(value: String): Boolean {
        val ipv4 = Regex("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$")
        if (ipv4.matches(value)) return true
        // Brackets and a zone suffix after '%' are dropped, so "[fe80::1%wlan0]" is checked as
        // "fe80::1". Any remaining run of hex digits, dots and colons that holds a colon passes.
        val ipv6 = value.removePrefix("[").removeSuffix("]").substringBefore('%')
        return ipv6.contains(':') && ipv6.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.' }
    }

    /** Receivers of this app's own broadcasts are not exported. */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    fun openUri(context: Context, uriString: String) {
        val uri = Uri.parse(uriString)
        // NEW_TASK lets a non-activity context, such as the application, start the viewer.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
