/*
 * Small helpers for screen tests. They launch any activity through a full lifecycle, advance the
 * main looper so posted layouts run, count and fetch RecyclerView rows, and read the clipboard's
 * first item.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun <T : Activity> launch(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

/** Lets the main looper's clock run, so posted layout passes happen. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

fun RecyclerView.count() = adapter?.itemCount ?: 0

fun RecyclerView.row(position: Int): View {
    settle()
    // View holders exist only after a layout pass, so this settles first. The !! fails the test if
    // the position is not laid out.
    return findViewHolderForAdapterPosition(position)!!.itemView
}

fun Activity.clipText(): String? = getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()
