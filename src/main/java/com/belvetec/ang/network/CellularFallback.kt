/*
 * Keeps track of one cellular network that traffic can be bound to while Wi-Fi is present, and
 * shares that choice between processes through MMKV settings. request asks ConnectivityManager for
 * a cellular, internet, non-VPN network and wraps the registration in a Lease. select makes that
 * lease current and stores its handle with owner 0, while acceptHandle stores a handle owned by
 * the calling process. selectedHandle reads the record back and accepts it only for the same boot
 * count and while a live local lease or the recorded owner process stands behind it. clear and
 * restoreDefault wipe the record and broadcast a package-local action so other processes close
 * their own leases.
 */
package com.belvetec.ang.network

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object CellularFallback {
    const val SETTING = "pref_auto_cellular_fallback"
    const val EXTRA_NETWORK = "com.belvetec.ang.extra.CELLULAR_NETWORK"
    const val EXTRA_KEEP_NETWORK = "com.belvetec.ang.extra.KEEP_CELLULAR_NETWORK"
    /**
     * Re-exported next to tcp, whose result comes straight from BoundedNetworkProbe.run.
     */
    const val PROBE_BUSY = BoundedNetworkProbe.BUSY

    /**
     * Bumped by every restoreDefault, so a caller that read an older value can tell that a restore
     * has happened since.
     */
    private const val RESTORE_GENERATION = "cellular_restore_generation"
    /**
     * store always writes these three keys together, BOOT first and HANDLE last.
     */
    private const val HANDLE = "runtime_cellular_network_handle"
    private const val OWNER = "runtime_cellular_network_owner"
    private const val BOOT = "runtime_cellular_network_boot"

    /**
     * The lease held by this process. It is volatile because selectedHandle reads it without the
     * lock that guards every write.
     */
    @Volatile
    private var selectedLease: Lease? = null
    /**
     * Registered lazily by watchRemoteClear, at most one at a time, and dropped by
     * closeLocalLease.
     */
    private var clearReceiver: BroadcastReceiver? = null

    fun enabled(): Boolean = MmkvManager.decodeSettingsBool(SETTING, false)

    fun restoreGeneration(): Int = MmkvManager.decodeSettingsInt(RESTORE_GENERATION, 0)

    /**
     * Bumps the generation before turning the setting off. It stops the VPN service only when the
     * stored handle still validates, then clear removes the record and notifies other processes.
     */
    fun restoreDefault(context: Context) {
        MmkvManager.encodeSettings(RESTORE_GENERATION, restoreGeneration() + 1)
        MmkvManager.encodeSettings(SETTING, false)
        if (selectedHandle != 0L) V2RayServiceManager.stopVService(context)
        clear()
    }

    /**
     * Example: handle 42 stored while boot_count was 7 reads as 0 once boot_count is 8, because
     * the stored handle is stale after a reboot.
     */
    val selectedHandle: Long
        get() {
            val handle = MmkvManager.decodeSettingsLong(HANDLE, 0L)
            if (handle == 0L) return 0L
            val context = AngApplication.application
            // The handle's lifetime is exactly one Android boot session.
            val boot = MmkvManager.decodeSettingsInt(BOOT, -1)
            val currentBoot = Settings.Global.getInt(context.contentResolver, "boot_count", -2)
            if (boot != currentBoot) return 0L
            val owner = MmkvManager.decodeSettingsInt(OWNER, 0)
            // An open local lease on the same network wins even when owner is 0, which is exactly
            // what select stores.
            selectedLease?.let { lease ->
                if (!lease.closed.get() && lease.network?.networkHandle == handle) return handle
            }
            // Owner 0 without a matching local lease means the selecting lease lives elsewhere or
            // is closed, so the handle is rejected.
            if (owner == 0) return 0L
            // The owning daemon process must still be running under this app's uid.
            val alive = context.getSystemService(ActivityManager::class.java)
                .runningAppProcesses?.any { info ->
                    info.pid == owner &&
                        info.uid == Process.myUid() &&
                        info.processName == "${context.packageName}:RunSoLanleDorDaemon"
                } == true
            // Matching uid and process name as well as pid keeps a reused pid from reviving a
            // stale handle.
            return if (alive) handle else 0L
        }

    /**
     * Wraps one network-callback registration. compareAndSet makes close unregister at most once,
     * so onLost, onUnavailable, cancellation, select and clear may all call it.
     */
    class Lease(private val manager: ConnectivityManager) : AutoCloseable {
        @Volatile
        var network: Network? = null
            internal set
        internal lateinit var callback: ConnectivityManager.NetworkCallback
        internal val closed = AtomicBoolean(false)

        override fun close() {
            if (closed.compareAndSet(false, true)) {
                runCatching { manager.unregisterNetworkCallback(callback) }
            }
        }
    }

    // Returns a non-VPN Wi-Fi network with internet, unless the active network is cellular only.
    fun wifi(context: Context): Network? {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val active = manager.activeNetwork?.let(manager::getNetworkCapabilities)
        // If there is no active network at all, this check is skipped and the scan below still
        // runs.
        if (active?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true &&
            !active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        ) {
            return null
        }
        // Picks the first match in allNetworks order, not necessarily the active one.
        return manager.allNetworks.firstOrNull { network ->
            manager.getNetworkCapabilities(network)?.let { capabilities ->
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            } == true
        }
    }

    /**
     * Turns a stored handle back into a live Network. It returns null when that network is gone or
     * no longer cellular with internet and not a VPN.
     */
    fun resolveCellular(context: Context, handle: Long): Network? {
        if (handle == 0L) return null
        val manager = context.getSystemService(ConnectivityManager::class.java)
        return manager.allNetworks.firstOrNull { network ->
            network.networkHandle == handle && manager.getNetworkCapabilities(network)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } == true
        }
    }

    /**
     * Refuses closed or network-less leases. It starts the receiver before storing, so this
     * process hears a clear sent by another process.
     */
    @Synchronized
    fun select(lease: Lease): Boolean {
        if (lease.closed.get() || lease.network == null) return false
        watchRemoteClear()
        // Close the previously selected lease unless it is the incoming one.
        selectedLease?.takeIf { it !== lease }?.close()
        selectedLease = lease
        // Owner 0 marks the handle as backed by selectedLease in this process. selectedHandle
        // checks that lease first.
        store(lease.network!!.networkHandle, 0)
        return true
    }

    @Synchronized
    fun clear() {
        // Counts both the stored handle and a local lease, so the broadcast goes out only when
        // there was something to clear.
        val hadSelection = MmkvManager.decodeSettingsLong(HANDLE, 0L) != 0L || selectedLease != null
        // HANDLE is zeroed before the broadcast, because receivers close only when they read 0.
        // closeLocalLease unregisters this process's receiver first, so it does not handle its own
        // broadcast.
        store(0L, 0)
        closeLocalLease()
        if (hadSelection) {
            val context = AngApplication.application
            context.sendBroadcast(Intent("${context.packageName}.action.CLEAR_CELLULAR_SESSION").setPackage(context.packageName))
        }
    }

    /**
     * Records the calling process pid as owner, so other processes trust the handle only while
     * that process is running.
     */
    fun acceptHandle(handle: Long) = store(handle, Process.myPid())

    private fun store(handle: Long, owner: Int) {
        val context = AngApplication.application
        // The boot count is re-read on every write, so clearing also refreshes BOOT.
        MmkvManager.encodeSettings(BOOT, Settings.Global.getInt(context.contentResolver, "boot_count", -2))
        MmkvManager.encodeSettings(OWNER, owner)
        MmkvManager.encodeSettings(HANDLE, handle)
    }

    @Synchronized
    private fun closeLocalLease() {
        selectedLease?.close()
        selectedLease = null
        clearReceiver?.let { receiver ->
            runCatching { AngApplication.application.unregisterReceiver(receiver) }
        }
        clearReceiver = null
    }

    @Synchronized
    private fun watchRemoteClear() {
        if (clearReceiver != null) return
        val context = AngApplication.application
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Closes only if HANDLE is still 0 on delivery, so a select that stored a new
                // handle after the clear keeps its lease.
                if (MmkvManager.decodeSettingsLong(HANDLE, 0L) == 0L) closeLocalLease()
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("${context.packageName}.action.CLEAR_CELLULAR_SESSION"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        clearReceiver = receiver
    }

    @Synchronized
    fun retainForRestart(context: Context) {
        val handle = selectedHandle
        // Returns when nothing valid is stored or an open local lease already exists.
        if (handle == 0L || selectedLease?.closed?.get() == false) return
        val network = resolveCellular(context, handle) ?: return
        val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
        val lease = Lease(manager).also { it.network = network }
        lease.callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(candidate: Network) {
                // Closes only when that exact network is lost, not another cellular network.
                if (candidate == network) lease.close()
            }
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            manager.requestNetwork(request, lease.callback)
            // Any lease replaced here is null or already closed, given the check above.
            selectedLease = lease
            watchRemoteClear()
        } catch (_: Exception) {
            lease.close()
        }
    }

    /**
     * Two five-second limits overlap. withTimeoutOrNull cancels the wait, which closes the lease
     * through invokeOnCancellation, and the requestNetwork timeout can trigger onUnavailable.
     */
    suspend fun request(context: Context): Lease? = withTimeoutOrNull(5_000) {
        suspendCancellableCoroutine<Lease?> { continuation ->
            val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
            val lease = Lease(manager)
            val delivered = AtomicBoolean(false)
            lease.callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Only the first onAvailable resumes. Later ones, after a network switch, are
                    // ignored.
                    if (!delivered.compareAndSet(false, true)) return
                    lease.network = network
                    // After a timeout the continuation is no longer active, so a late network is
                    // released at once.
                    if (continuation.isActive) continuation.resume(lease) else lease.close()
                }

                override fun onLost(network: Network) {
                    // Only the delivered network closes the lease. Losses before delivery do not.
                    if (network == lease.network) lease.close()
                }

                override fun onUnavailable() {
                    if (delivered.compareAndSet(false, true) && continuation.isActive) continuation.resume(null)
                    lease.close()
                }
            }
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            try {
                manager.requestNetwork(request, lease.callback, 5_000)
                continuation.invokeOnCancellation { lease.close() }
            } catch (_: Exception) {
                lease.close()
                // The delivered flag keeps this from resuming a second time if a callback already
                // fired.
                if (delivered.compareAndSet(false, true) && continuation.isActive) continuation.resume(null)
            }
        }
    }

    /**
     * Returns the milliseconds from just before DNS resolution to the first successful connect, or
     * -1. Example: resolving takes 40 ms, the first address times out at 1,500 ms and the second
     * connects in 60 ms, giving about 1,600.
     */
    suspend fun tcp(network: Network, host: String, port: Int): Long {
        val active = AtomicReference<Socket?>()
        val alive = AtomicBoolean(true)
        // onCancel closes whatever socket is connecting to abort the blocking connect, and alive
        // stops further attempts.
        return BoundedNetworkProbe.run(
            onCancel = {
                alive.set(false)
                runCatching { active.getAndSet(null)?.close() }
            },
        ) {
            val started = SystemClock.elapsedRealtime()
            val addresses = try {
                // Resolving through the network sends the DNS lookup over that network as well.
                network.getAllByName(host).toList()
            } catch (_: Exception) {
                return@run -1L
            }
            candidateAddresses(addresses).forEach { address ->
                try {
                    val socket = network.socketFactory.createSocket()
                    active.set(socket)
                    socket.use {
                        // Checked after the socket is published, so a cancel either closes this
                        // socket or is seen here.
                        if (!alive.get() || Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        // With at most two candidates, connecting is bounded by about 3 seconds on
                        // top of resolution.
                        it.connect(InetSocketAddress(address, port), 1_500)
                    }
                    return@run SystemClock.elapsedRealtime() - started
                } catch (_: IOException) {
                    // Try the next resolved address.
                } catch (_: Exception) {
                    return@run -1L
                }
            }
            -1L
        }
    }

    // Offer the first address and the first one of the other family, at most two in total.
    private fun candidateAddresses(addresses: List<InetAddress>): List<InetAddress> {
        val first = addresses.firstOrNull()
        val secondFamily = addresses.firstOrNull { (it is Inet4Address) != (first is Inet4Address) }
        // Example: [v6a, v6b, v4a] gives [v6a, v4a]. With a single family, [v4a, v4b],
        // secondFamily is null and the appended list fills in v4b. An empty list yields no
        // candidates, so tcp returns -1.
        return listOfNotNull(first, secondFamily)
            .plus(addresses)
            .distinct()
            .take(2)
    }
}
