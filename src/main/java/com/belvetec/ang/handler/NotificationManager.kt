/*
 * Keeps one notification, id 1, for the VPN service, which it finds through V2RayServiceManager
 * each time. showNotification starts the foreground state with the profile's remarks.
 * startSpeedNotification then runs a loop that re-posts the same id with upload and download
 * speeds every three seconds. stopSpeedNotification ends the loop and restores the plain text, and
 * cancelNotification ends it and removes the notification. speedJob is the only state the calls
 * share.
 */
package com.belvetec.ang.handler

import android.app.NotificationChannel
import android.app.Service
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.belvetec.ang.R
import com.belvetec.ang.dto.ProfileItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The VPN service's foreground notification, with the proxy's speed while the screen is on. */
object NotificationManager {
    private const val NOTIFICATION_ID = 1
    private const val CHANNEL_ID = "vpn_service_channel"
    private const val QUERY_INTERVAL_MS = 3000L
    /**
     * Only one speed loop runs at a time; a null value or a finished job lets
     * startSpeedNotification begin a new one.
     */
    private var speedJob: Job? = null

    /**
     * Null when no service is registered or its reference has been cleared; every caller returns
     * or stops in that case.
     */
    private fun service(): Service? = V2RayServiceManager.serviceControl?.get()?.service

    fun showNotification(currentConfig: ProfileItem?) {
        val service = service() ?: return
        // A null profile shows empty text instead of failing.
        service.startForeground(NOTIFICATION_ID, build(service, currentConfig?.remarks.orEmpty()))
    }

    fun startSpeedNotification(currentConfig: ProfileItem?) {
        // Returns early when the loop is already running, so repeated calls do not stack loops; a
        // null profile starts nothing.
        if (speedJob?.isActive == true || currentConfig == null) return
        speedJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                // Stats are divided by the interval in seconds: 3,145,728 over 3.0 gives 1,048,576
                // per second, shown as "1.0 MB/s".
                val seconds = QUERY_INTERVAL_MS / 1000.0
                val up = V2RayServiceManager.queryStats("proxy", "uplink") / seconds
                val down = V2RayServiceManager.queryStats("proxy", "downlink") / seconds
                // The loop ends on its own once the service is gone, so no notification is posted
                // for a stopped service.
                val service = service() ?: break
                val text = "${currentConfig.remarks.orEmpty()}  ↑ ${speed(up)}  ↓ ${speed(down)}"
                // Posting under the same id replaces the foreground notification instead of adding
                // a new one.
                service.getSystemService(android.app.NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, build(service, text))
                delay(QUERY_INTERVAL_MS)
            }
        }
    }

    fun stopSpeedNotification(currentConfig: ProfileItem?) {
        // The job is cancelled before the plain notification is posted, so a running loop will not
        // overwrite the plain text afterwards.
        speedJob?.cancel()
        speedJob = null
        val service = service() ?: return
        service.getSystemService(android.app.NotificationManager::class.java)
            .notify(NOTIFICATION_ID, build(service, currentConfig?.remarks.orEmpty()))
    }

    fun cancelNotification() {
        speedJob?.cancel()
        speedJob = null
        // Removes the notification along with the foreground state.
        service()?.let { ServiceCompat.stopForeground(it, ServiceCompat.STOP_FOREGROUND_REMOVE) }
    }

    /**
     * Thresholds are in 1024 steps: 1,536 gives "1.5 KB/s", 512 gives "512 B/s", and a negative
     * value falls through to bytes.
     */
    private fun speed(bytesPerSecond: Double): String = when {
        bytesPerSecond >= 1024 * 1024 -> "%.1f MB/s".format(bytesPerSecond / 1024 / 1024)
        bytesPerSecond >= 1024 -> "%.1f KB/s".format(bytesPerSecond / 1024)
        else -> "%.0f B/s".format(bytesPerSecond)
    }

    private fun build(context: Context, text: String) = NotificationCompat.Builder(context, channel(context))
        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
        .setContentTitle(context.getString(R.string.notification_vpn_running))
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()

    /**
     * Called on every build; creating a channel that already exists changes nothing in its
     * importance, so repeating it is harmless.
     */
    private fun channel(context: Context): String {
        // Before Android O there are no channels, and the id is passed but not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CHANNEL_ID
        context.getSystemService(android.app.NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_vpn_channel), android.app.NotificationManager.IMPORTANCE_LOW)
        )
        return CHANNEL_ID
    }
}
