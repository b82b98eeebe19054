/*
 * Every field except configType is nullable and defaults to null, so a profile starts from a type
 * alone through create and gets its fields later. As a data class, it can be written to JSON and
 * read back as a whole, and two profiles are equal when all their fields match.
 */
package com.belvetec.ang.dto

/** One saved server, stored as JSON by MmkvManager. */
data class ProfileItem(
    val configType: EConfigType,
    var remarks: String? = null,
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,
    var method: String? = null,
    var flow: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var insecure: Boolean? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
    var fingerPrint: String? = null,
) {
    companion object {
        fun create(configType: EConfigType): ProfileItem = ProfileItem(configType = configType)
    }
}
