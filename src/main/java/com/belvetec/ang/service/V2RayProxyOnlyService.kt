/*
 * Runs the core with no tunnel. Each start command goes through onServiceCommand, then the core
 * loop starts without a file descriptor, and the service stops itself if that fails. It registers
 * with V2RayServiceManager on creation and clears that registration on destroy.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.belvetec.ang.handler.V2RayServiceManager
import java.lang.ref.SoftReference

/** The core alone, serving its local SOCKS port, when the app is not in VPN mode. */
class V2RayProxyOnlyService : Service(), ServiceControl {
    /**
     * The newest start id, so stopSelfResult stops only if no later start arrived.
     */
    private var lastStartId = 0

    override val service: Service get() = this

    override fun onCreate() {
        super.onCreate()
        V2RayServiceManager.serviceControl = SoftReference(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        if (!onServiceCommand(this, intent)) return START_NOT_STICKY
        if (!V2RayServiceManager.startCoreLoop(null)) stopService()
        return START_STICKY
    }

    override fun stopService() {
        // completeStop runs only when stopCoreLoop reports that it deferred the completion.
        if (V2RayServiceManager.stopCoreLoop(deferCompletion = true)) V2RayServiceManager.completeStop()
        stopSelfResult(lastStartId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only while it still points here, so a newer instance's registration survives.
        if (V2RayServiceManager.serviceControl?.get() === this) V2RayServiceManager.serviceControl = null
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
