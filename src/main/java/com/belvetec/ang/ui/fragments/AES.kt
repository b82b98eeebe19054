/*
 * Decrypts a Base64 payload: the first 16 decoded bytes are the CBC IV and the rest is ciphertext.
 * The key is the 32-byte SHA-256 digest of the key text, which selects AES-256.
 */
package com.belvetec.ang.ui.fragments

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The connect_node payload: Base64 of a 16-byte IV followed by AES-256-CBC (PKCS#5) ciphertext,
 * under the SHA-256 of the key string.
 */
object AES {
    fun decrypt(encodedData: String, keyString: String): String {
        val bytes = Base64.decode(encodedData, Base64.DEFAULT)
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyString.toByteArray(Charsets.UTF_8)), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes, 0, 16))
        // Bad padding, usually from a wrong key or damaged data, makes doFinal throw instead of
        // returning text.
        return String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    }
}
