/*
 * Builds the VPN tunnel and runs the core over it. Each start command first goes through
 * onServiceCommand; the tunnel is built once, after a consent check, and reused by later start
 * commands while it stays open. When mobile data was chosen, the tunnel runs over that network and
 * a callback ends the session if it is lost. stopService tears down in order: network callback,
 * core loop, tunnel descriptor, deferred completion, then stopSelfResult.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.CellularFallback
import com.belvetec.ang.util.StartupLimits
import java.lang.ref.SoftReference
import java.net.InetAddress
import lanledor.SocketProtector

/**
 * The VPN: establishes the tunnel and hands it to the core. Runs in the core's own process
 * (:RunSoLanleDorDaemon). The app's own traffic stays outside the tunnel.
 */
class V2RayVpnService : VpnService(), ServiceControl, SocketProtector {
    /**
     * Non-null while the tunnel is open; stopService closes it and sets it back to null.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var lastStartId = 0
    /**
     * The registered cellular callback, kept so stopService can unregister it.
     */
    private var cellularWatch: ConnectivityManager.NetworkCallback? = null

    override val service: Service get() = this

    override fun onCreate() {
        super.onCreate()
        V2RayServiceManager.serviceControl = SoftReference(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        if (!onServiceCommand(this, intent)) return START_NOT_STICKY
        if (vpnInterface == null) {
            // The user's VPN consent may have been withdrawn since the app asked for it.
            if (prepare(this) != null) return failStart("vpn_permission_missing")
            // A thrown exception and a null from establish both end the start as
            // "vpn_interface_null".
            vpnInterface = runCatching { establishTunnel() }.getOrNull() ?: return failStart("vpn_interface_null")
        }
        if (!V2RayServiceManager.startCoreLoop(vpnInterface)) stopService()
        return START_STICKY
    }

    /**
     * Reports the reason to V2RayServiceManager, tears down through stopService and tells the
     * system not to restart the service.
     */
    private fun failStart(reason: String): Int {
        V2RayServiceManager.notifyStartFailure(reason)
        stopService()
        return START_NOT_STICKY
    }

    private fun establishTunnel(): ParcelFileDescriptor? {
        // The session name is the selected server's remarks, or empty when none is selected or it
        // can't be decoded; the default route sends all IPv4 traffic into the tunnel.
        val builder = Builder()
            .setSession(MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it)?.remarks }.orEmpty())
            .setMtu(1500)
            .addAddress(InetAddress.getByName("10.10.14.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
            .addDisallowedApplication(packageName)
        // With mobile data chosen for this session the tunnel runs over it.
        CellularFallback.resolveCellular(this, CellularFallback.selectedHandle)?.let {
            builder.setUnderlyingNetworks(arrayOf(it))
            watchCellular(it)
        }
        return builder.establish()
    }

    // When the mobile network under the tunnel goes, the session ends as "mobile_network_lost", which the home tab shows.
    private fun watchCellular(network: Network) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(lost: Network) {
                // onLost arrives off the main thread, so the stop is posted to the main looper.
                // Losses of other cellular networks are ignored, and the vpnInterface check skips
                // the stop when the tunnel is already closed.
                if (lost == network) Handler(Looper.getMainLooper()).post { if (vpnInterface != null) failStart("mobile_network_lost") }
            }
        }
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build()
        getSystemService(ConnectivityManager::class.java).registerNetworkCallback(request, callback)
        cellularWatch = callback
    }

    override fun stopService() {
        // Unregistered first; a failure to unregister is ignored so the teardown goes on.
        cellularWatch?.let { runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }
        cellularWatch = null
        // The core loop stops before its descriptor is closed, and completeStop runs only after
        // that, and only when stopCoreLoop returned true.
        val stopped = V2RayServiceManager.stopCoreLoop(deferCompletion = true)
        runCatching { vpnInterface?.close() }
        vpnInterface = null
        if (stopped) V2RayServiceManager.completeStop()
        // A restart that completeStop queued has a newer start id and keeps the service alive.
        stopSelfResult(lastStartId)
    }

    override fun onRevoke() {
        // acceptStopCommand comes before stopService, as it does for an explicit stop command in
        // onServiceCommand.
        V2RayServiceManager.acceptStopCommand()
        stopService()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (V2RayServiceManager.serviceControl?.get() === this) V2RayServiceManager.serviceControl = null
    }

    /**
     * Called by the core to keep its own socket out of the tunnel; returns the result of
     * VpnService.protect.
     */
    override fun protectSocket(socket: Int): Boolean = protect(socket)

    /**
     * Resolves within the StartupLimits DNS budget and returns the first address as text, or an
     * empty string when none comes back.
     */
    override fun resolveHost(hostname: String): String =
        StartupLimits.withDnsBudget { StartupLimits.resolve(hostname)?.firstOrNull()?.hostAddress }.orEmpty()
}

/**
 * The part of onStartCommand both services share: the stop command, the mobile network handed
 * over by the UI, and the session port. False means the core must not be started now.
 */
internal fun onServiceCommand(control: ServiceControl, intent: Intent?): Boolean {
    // Started as a foreground service, so it goes to the foreground at once, even to stop.
    com.belvetec.ang.handler.NotificationManager.showNotification(null)
    // A stop command never starts the core: it stops the service and returns false.
    if (intent?.action == V2RayServiceManager.ACTION_STOP_SERVICE) {
        // Unless the intent asks to keep it, the chosen mobile network is cleared along with the
        // stop.
        if (!intent.getBooleanExtra(CellularFallback.EXTRA_KEEP_NETWORK, false)) CellularFallback.clear()
        V2RayServiceManager.acceptStopCommand()
        control.stopService()
        return false
    }
    // 0 is getLongExtra's default, so a missing extra and an explicit 0 both leave the handle as
    // it was.
    intent?.getLongExtra(CellularFallback.EXTRA_NETWORK, 0L)?.takeIf { it != 0L }?.let { CellularFallback.acceptHandle(it) }
    // The session port step decides the result; false makes both services return START_NOT_STICKY.
    return V2RayServiceManager.applySessionPortFromIntent(intent)
}
