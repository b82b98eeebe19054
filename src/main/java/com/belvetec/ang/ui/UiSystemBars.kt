/*
 * Sets a window's status and navigation bar colours, with dark bar icons in every style. Each
 * public style only chooses the two colours it passes to apply.
 */
package com.belvetec.ang.ui

import android.graphics.Color
import android.view.Window
import androidx.core.view.WindowCompat

/** Status and navigation bar styles of the app's screens. */
object UiSystemBars {
    /** White bars with dark icons: the plain pages (splash, lists, account screens). */
    fun applyNodeListStyle(window: Window) = apply(window, Color.WHITE, Color.WHITE)

    /** Home tab: the page shows through a transparent status bar, above a white navigation bar. */
    fun applyHomeNavigationStyle(window: Window) = apply(window, Color.TRANSPARENT, Color.WHITE)

    /** Buy tab: bars in its light grey surface colour. */
    fun applyLightSurfaceStyle(window: Window) = apply(window, 0xFFF5F6FA.toInt(), 0xFFF5F6FA.toInt())

    /**
     * The colour setters are deprecated on newer API levels, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun apply(window: Window, statusColor: Int, navigationColor: Int) {
        window.statusBarColor = statusColor
        window.navigationBarColor = navigationColor
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light appearance means dark icons, which stay readable on the white and pale grey
            // bars set here.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }
}
