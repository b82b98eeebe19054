/*
 * Declares the calls for starting and stopping tun2socks and checking readiness.
 */
package com.belvetec.ang.service

interface Tun2SocksControl {
    fun startTun2Socks()
    fun stopTun2Socks()
    fun isTun2SocksReady(): Boolean
}
