package com.belvetec.ang.ui

import android.view.View
import android.widget.EditText
import apiserver.ApiServer
import apiserver.User
import com.belvetec.ang.network.ApiStorage

/** A new account with a bound email and password, its token stored as the app's login. */
fun ApiServer.emailUser(password: String = "password1"): User = newUser().also {
    it.email = "u${it.id}@mail.com"
    it.password = password
    it.identity = 2
    ApiStorage.token = issueToken(it)
}

/** A new tourist account, its token stored as the app's login. */
fun ApiServer.tourist(): User = newUser().also { ApiStorage.token = issueToken(it) }

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
