// Stand-in for the OAID device-identifier library (not served by a registry): it reports no OAID, so the app's own fallbacks run.
package com.github.gzuliyujiang.oaid

import android.app.Application
import android.content.Context

/**
 * Registers nothing and always reports an empty OAID, unlike the library, which fetches and caches
 * the device's OAID.
 */
object DeviceIdentifier {
    @JvmStatic
    fun register(application: Application) = Unit

    /** Empty when the device has no OAID, as here. */
    @JvmStatic
    fun getOAID(context: Context): String = ""
}
