/*
 * Walks a view tree depth-first and rescales every TextView's pixel size by the inverse of the
 * current font scale.
 */
package com.belvetec.ang.util

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object MyContextWrapper {
    /**
     * Undoes the system font scale on an inflated view tree, so its text keeps the sizes the
     * layout gives whatever the user's font setting.
     */
    fun lockTextScaleToDefault(view: View) {
        val fontScale = view.resources.configuration.fontScale
        if (fontScale <= 0f || fontScale == 1f) return
        // Example: a scale of 1.3 turns a 26 px size into 20 px. Each call divides again, so a
        // tree should pass through once.
        if (view is TextView) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize / fontScale)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) lockTextScaleToDefault(view.getChildAt(i))
        }
    }
}
