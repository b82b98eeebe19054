/*
 * Turns a signed and encrypted JSON envelope into API URLs, config URLs and an issue time. verify
 * checks the envelope size and key lengths, verifies the Ed25519 signature before decrypting with
 * AES-GCM under the same context, then validates the payload's URL arrays through urls. Any thrown
 * error yields null.
 */
package com.belvetec.ang.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.bouncycastle.util.encoders.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

data class SignedApiConfig(
    val apiUrls: List<String>,
    val configUrls: List<String>,
    val issuedAt: Long,
) {
    companion object {
        private val context = "speedlink-api-config-gcm-v1".toByteArray()

        fun verify(envelope: String, publicKey: String, aesKey: String): SignedApiConfig? = runCatching {
            require(envelope.length <= 64 * 1024)
            val value = JsonParser.parseString(envelope).asJsonObject
            val nonce = Base64.decode(value["nonce"].asString)
            val ciphertext = Base64.decode(value["ciphertext"].asString)
            val key = Base64.decode(aesKey)
            // A 32-byte key gives AES-256 with a 12-byte GCM nonce, and 16 bytes is the smallest
            // valid ciphertext because the 128-bit tag is appended to it.
            require(nonce.size == 12 && key.size == 32 && ciphertext.size >= 16)
            val signature = Base64.decode(value["signature"].asString)
            val signingKey = Base64.decode(publicKey)
            require(signingKey.size == 32 && signature.size == 64)
            // The Ed25519 signature covers context, nonce and ciphertext
            require(Ed25519.verify(signature, 0, signingKey, 0, context + nonce + ciphertext, 0, context.size + nonce.size + ciphertext.size))
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The context is authenticated data, so decryption throws unless the sender used the
            // same bytes.
            cipher.updateAAD(context)
            val payload = JsonParser.parseString(String(cipher.doFinal(ciphertext))).asJsonObject
            // Text that is not a whole number makes toLong throw, so verify returns null.
            val issuedAt = payload["issued_at"].asString.toLong()
            require(issuedAt > 0)
            SignedApiConfig(
                urls(payload, "api_urls", 1..32, "/"),
                urls(payload, "config_urls", 3..3, "/m8q4n6"),
                issuedAt,
            )
        }.getOrNull()

        // Accepts only plain https URLs with the given path and no credentials, query or fragment
        private fun urls(obj: JsonObject, field: String, range: IntRange, path: String): List<String> {
            val urls = obj.getAsJsonArray(field)
            // The size is checked before and after distinct, so duplicates can fail the range:
            // three config entries with two equal become two and are rejected.
            require(urls.size() in range)
            return urls.map {
                require(it.isJsonPrimitive && it.asJsonPrimitive.isString)
                val url = requireNotNull(it.asString.toHttpUrlOrNull())
                require(url.isHttps && url.username.isEmpty() && url.password.isEmpty())
                require(url.query == null && url.fragment == null && url.encodedPath == path)
                if (path == "/") url.toString().removeSuffix("/") else url.toString()
            }.distinct().also { require(it.size in range) }
        }
    }
}
