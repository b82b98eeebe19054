/*
 * Share links are matched against the scheme prefix; CUSTOM and POLICYGROUP have an empty prefix,
 * so no link can select them.
 */
package com.belvetec.ang.dto

enum class EConfigType(val protocolScheme: String) {
    VLESS("vless://"),
    TROJAN("trojan://"),
    CUSTOM(""),
    POLICYGROUP("")
}
