/*
 * Shared helpers for home-screen tests. They sign a new server user in by storing its token in
 * ApiStorage, launch HomeActivity through a full lifecycle, report the tag of the visible tab and
 * find a shown TextView by its exact text.
 */
package com.belvetec.ang.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import apiserver.User
import com.belvetec.ang.network.ApiStorage
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** A new account on the stand-in, signed in on the app. */
fun ApiServer.signIn(setup: User.() -> Unit = {}): User {
    val user = newUser().apply(setup)
    ApiStorage.token = issueToken(user)
    return user
}

fun launchHome(): ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()

fun visibleTab(activity: HomeActivity): String? = activity.supportFragmentManager.fragments.firstOrNull { it.isVisible }?.tag

/** The shown TextView with this text under the view, if any. */
fun View.findText(text: String): TextView? {
    // Searches depth-first and returns the first match in child order. Views that are not shown
    // never match, including views under a hidden parent.
    if (this is TextView && isShown && this.text.toString() == text) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findText(text)?.let { return it }
    return null
}
