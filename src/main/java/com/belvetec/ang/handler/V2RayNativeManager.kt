/*
 * Passes the geo-file directory and the socket protector to the core, creates core controllers
 * with a callback handler, and reads the library version.
 */
package com.belvetec.ang.handler

import android.app.Service
import java.io.File
import lanledor.CoreCallbackHandler
import lanledor.CoreController
import lanledor.Lanledor
import lanledor.SocketProtector

/** The entry points of the native core. */
object V2RayNativeManager {
    /** The core reads its geo files from the service's assets copy; a VPN service also resolves hosts for it. */
    fun initCoreEnv(service: Service?) {
        // Without a service the path is empty.
        val envPath = service?.let { File(it.filesDir, "assets").absolutePath }.orEmpty()
        // A service that does not implement SocketProtector passes null.
        Lanledor.initCoreEnv(envPath, service as? SocketProtector)
    }

    fun newCoreController(callback: CoreCallbackHandler): CoreController = Lanledor.newCoreController(callback)

    fun getLibVersion(): String = Lanledor.checkVersionX()
}
