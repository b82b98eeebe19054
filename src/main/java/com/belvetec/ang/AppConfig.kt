/*
 * Senders and receivers must use these exact values, since only the integer is compared.
 */
package com.belvetec.ang

/** Message codes that the UI and the VPN service exchange by broadcast. */
object AppConfig {
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_STOP_SUCCESS = 41
}
