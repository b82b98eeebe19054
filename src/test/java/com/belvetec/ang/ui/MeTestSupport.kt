/*
 * Creates users with a bound email and password for account screens, and fills an EditText by id
 * under a view.
 */
package com.belvetec.ang.ui

import android.view.View
import android.widget.EditText
import apiserver.ApiServer
import apiserver.User

/** A new account with a bound email and password, its token stored as the app's login. */
fun ApiServer.emailUser(password: String = "password1"): User = signIn {
    // The address is built from the user's id, so every user gets a distinct email.
    email = "u$id@mail.com"
    this.password = password
    identity = 2
}

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
