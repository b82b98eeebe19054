package com.belvetec.ang.ui

import android.os.Looper
import android.view.View
import android.widget.EditText
import apiserver.ApiServer
import apiserver.User
import com.belvetec.ang.network.ApiStorage
import org.robolectric.Shadows.shadowOf

/** One API stand-in for the test JVM, since ApiClient reads the config setting once. */
object MeTestServer {
    val server: ApiServer by lazy { ApiServer().also { it.start(); System.setProperty("ang.config.url", it.configUrl) } }

    /** A new account with a bound email and password, its token stored as the app's login. */
    fun emailUser(password: String = "password1"): User = server.newUser().also {
        it.email = "u${it.id}@mail.com"
        it.password = password
        it.identity = 2
        ApiStorage.token = server.issueToken(it)
    }

    fun tourist(): User = server.newUser().also { ApiStorage.token = server.issueToken(it) }
}

/** Runs the main looper until [condition] holds, while requests finish on IO threads. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in time")
}

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
