/*
 * Lets V2RayServiceManager reach whichever service runs and stop it.
 */
package com.belvetec.ang.service

import android.app.Service

/** What V2RayServiceManager needs from the running VPN or proxy service. */
interface ServiceControl {
    val service: Service

    fun stopService()
}
