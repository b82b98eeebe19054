package com.belvetec.ang.network

import android.os.Looper
import apiserver.ApiServer
import org.robolectric.Shadows.shadowOf

/** Starts a fresh API stand-in and points the app at it, dropping any base URL an earlier test verified. */
fun startApiServer(): ApiServer = ApiServer().also {
    it.start()
    System.setProperty("ang.config.url", it.configUrl)
    ApiClient.invalidateBaseUrl()
}

/** Runs the main looper until [done] holds (work on other threads posts back to it); [done] reads the stand-in under its lock. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!synchronized(ApiServer) { done() }) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
