/*
 * Coordinates the lifecycle of the proxy core that runs inside either the VPN service or the
 * proxy-only foreground service. A start goes through requestStart and startContextService, which
 * launch the chosen service with session port extras. The service then calls
 * applySessionPortFromIntent and startCoreLoop, which build the config, register the broadcast
 * receiver, start the core and poll until it runs. A stop goes through stopForRestart or
 * acceptStopCommand, after which the service calls stopCoreLoop and completeStop; completeStop
 * resets state and may relaunch a deferred restart. State is shared process-wide: coreState,
 * serviceReady and the pending restart fields are guarded by lifecycleLock, and the two atomic
 * flags are also read outside it.
 */
package com.belvetec.ang.handler

import android.app.ActivityManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.extension.toast
import com.belvetec.ang.network.CellularFallback
import com.belvetec.ang.service.ServiceControl
import com.belvetec.ang.service.V2RayProxyOnlyService
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.StartupLimits
import com.belvetec.ang.util.Utils
import java.io.IOException
import java.lang.ref.SoftReference
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lanledor.CoreCallbackHandler
import lanledor.CoreController

/**
 * A singleton, so every field below is shared by both service classes, the broadcast receiver and
 * the core callback.
 */
object V2RayServiceManager {

    // ==================== 服务控制 ====================

    var serviceControl: SoftReference<ServiceControl>? = null
        set(value) {
            // Assigning a new reference also reinitialises the native core environment with its
            // service; clearing the reference passes null.
            field = value
            V2RayNativeManager.initCoreEnv(value?.get()?.service)
        }

    const val ACTION_STOP_SERVICE = "sulian.v2.com.action.STOP_SERVICE"
    const val EXTRA_SESSION_SOCKS_PORT = "com.belvetec.ang.extra.SESSION_SOCKS_PORT"
    const val EXTRA_SESSION_PORT_ATTEMPT = "com.belvetec.ang.extra.SESSION_PORT_ATTEMPT"
    /**
     * Holds an elapsedRealtimeNanos value that is compared against lastExplicitStopAt so that
     * cancelled internal restarts can be dropped.
     */
    private const val EXTRA_RESTART_REQUEST_AT = "com.belvetec.ang.extra.RESTART_REQUEST_AT"
    /**
     * Together with the poll interval this allows about 60 isRunning checks, 50 ms apart, before
     * startup is declared failed.
     */
    private const val CORE_START_WAIT_TIMEOUT_MS = 3000L
    private const val CORE_START_POLL_INTERVAL_MS = 50L
    /**
     * Attempts count from 0 and a fallback is allowed only while the next attempt is below 3, so
     * at most two port fallbacks follow the first bind.
     */
    private const val MAX_PORT_BIND_ATTEMPTS = 3
    private const val MAX_FAILURE_DETAIL_LENGTH = 3200

    /**
     * STOPPED moves to STARTING through requestStart, applySessionPortFromIntent or startCoreLoop,
     * then to RUNNING. Any stop path sets STOPPING, and only completeStop returns the state to
     * STOPPED.
     */
    private enum class CoreState { STOPPED, STARTING, RUNNING, STOPPING }

    /**
     * Created once when the object initialises; its callback routes a core shutdown back into the
     * bound service.
     */
    private val coreController: CoreController = V2RayNativeManager.newCoreController(CoreCallback())
    /**
     * Set in startCoreLoop just before the core starts and read by notifications and
     * getRunningServerName; stopping does not clear it.
     */
    private var currentConfig: ProfileItem? = null
    /**
     * Prevents a second registration on a repeated start; completeStop resets it after
     * unregistering.
     */
    private var receiverRegistered = false

    private val mMsgReceive = ReceiveMessageHandler()
    /**
     * Read without the lock at several checkpoints in startCoreLoop, so a stop raised mid-startup
     * aborts it there.
     */
    private val stopRequested = AtomicBoolean(false)
    /**
     * Consumed with getAndSet in completeStop, so each request triggers at most one relaunch.
     */
    private val restartAfterStop = AtomicBoolean(false)
    private val lifecycleLock = Any()
    private var coreState = CoreState.STOPPED
    /**
     * True only after notifyStartSuccess has accepted a RUNNING core; the key 1 status query
     * reports running only when this is set.
     */
    private var serviceReady = false
    /**
     * Port and attempt index for the next relaunch, written while stopping and read and cleared by
     * completeStop.
     */
    private var pendingRestartPort: Int? = null
    private var pendingRestartAttempt = 0
    /**
     * The port attempt of the current session, taken from the start intent and used by
     * schedulePortFallback to compute the next attempt.
     */
    private var activePortAttempt = 0
    /**
     * Stays 0 until the first explicit stop, so before then every non-negative restart timestamp
     * passes the cancellation checks.
     */
    private var lastExplicitStopAt = 0L

    // ==================== 启动入口 ====================

    /**
     * 从快捷设置Tile启动服务
     */
    fun startVServiceFromToggle(context: Context): Boolean {
        // With no selected server the service is not started and the caller gets false.
        return if (MmkvManager.getSelectServer().isNullOrEmpty()) {
            context.toast(R.string.app_tile_first_use)
            false
        } else {
            Log.d(
                "sulian.v2.com",
                "V2RayServiceManager.startVServiceFromToggle: selected=${MmkvManager.getSelectServer()} running=${coreController.isRunning}"
            )
            // Returns the requestStart result, which is false when the start is a duplicate or a
            // cancelled restart.
            requestStart(context, showToast = true)
        }
    }

    /**
     * 启动V2Ray服务
     * @param context 上下文
     * @param guid 服务器配置的GUID
     * @param showToast 是否显示启动提示
     */
    fun startVService(
        context: Context,
        guid: String? = null,
        showToast: Boolean = true
    ) {
        // The guid is stored as the selection because startContextService and startCoreLoop read
        // the server back from storage rather than taking it as a parameter.
        if (guid != null) {
            MmkvManager.setSelectServer(guid)
        }
        Log.d(
            "sulian.v2.com",
            "V2RayServiceManager.startVService: guid=${MmkvManager.getSelectServer()} running=${coreController.isRunning}"
        )
        requestStart(context, showToast = showToast)
    }

    /**
     * 停止V2Ray服务
     */
    fun stopVService(context: Context) {
        // Takes the same path as a restart stop, preceded by CellularFallback.clear().
        CellularFallback.clear()
        stopForRestart(context)
    }

    fun stopForRestart(context: Context) {
        CellularFallback.retainForRestart(context)
        // When a service is bound, the stop is recorded as explicit so that queued restarts are
        // discarded, and the service is then told to stop.
        if (getService() != null) {
            acceptStopCommand()
            serviceControl?.get()?.stopService()
            return
        }
        Log.d("sulian.v2.com", "V2RayServiceManager.stopVService: running=${coreController.isRunning}")
        // With no bound service, it searches up to 64 running services for either service class so
        // that the stop reaches the one actually running; any exception yields null.
        val runningServiceClass = runCatching {
            val runningServiceInfo = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getRunningServices(64)
                .firstOrNull {
                    it.service.className == V2RayVpnService::class.java.name ||
                        it.service.className == V2RayProxyOnlyService::class.java.name
                }
            runningServiceInfo?.service?.className
        }.getOrNull()
        // When neither class is found, the class is chosen from the current VPN mode setting.
        val serviceClass = when (runningServiceClass) {
            V2RayVpnService::class.java.name -> V2RayVpnService::class.java
            V2RayProxyOnlyService::class.java.name -> V2RayProxyOnlyService::class.java
            else -> if (SettingsManager.isVpnMode()) {
                V2RayVpnService::class.java
            } else {
                V2RayProxyOnlyService::class.java
            }
        }
        // The stop is delivered as a foreground start carrying ACTION_STOP_SERVICE, with the
        // keep-network extra set to true.
        val intent = Intent(context.applicationContext, serviceClass).apply {
            action = ACTION_STOP_SERVICE
            putExtra(CellularFallback.EXTRA_KEEP_NETWORK, true)
        }
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            Log.w("sulian.v2.com", "Unable to enqueue explicit stop; notifying any live daemon", e)
            MessageUtil.sendMsg2Service(context, 4, "")
        }
    }

    fun acceptStopCommand() {
        synchronized(lifecycleLock) {
            // Uses the same elapsedRealtimeNanos clock as completeStop's restart timestamp, so any
            // restart stamped before this moment compares smaller and is discarded.
            lastExplicitStopAt = SystemClock.elapsedRealtimeNanos()
            restartAfterStop.set(false)
            pendingRestartPort = null
            pendingRestartAttempt = 0
        }
        markStopRequested()
    }

    /**
     * Sets the atomic flag before taking the lock so that a startCoreLoop running concurrently
     * sees the stop at its next unsynchronised check.
     */
    internal fun markStopRequested() {
        stopRequested.set(true)
        synchronized(lifecycleLock) {
            coreState = CoreState.STOPPING
            serviceReady = false
        }
    }

    /**
     * 检查V2Ray是否正在运行
     */
    fun isRunning(): Boolean {
        // Reports the native controller's flag rather than coreState, so the two can disagree
        // during STARTING or STOPPING.
        return coreController.isRunning
    }

    /**
     * Returns true when either service class appears among the first 64 running services; any
     * exception yields false.
     */
    fun hasLiveService(context: Context): Boolean {
        return runCatching {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getRunningServices(64)
                .any {
                    it.service.className == V2RayVpnService::class.java.name ||
                        it.service.className == V2RayProxyOnlyService::class.java.name
                }
        }.getOrDefault(false)
    }

    /**
     * 获取当前运行的服务器名称
     */
    fun getRunningServerName(): String {
        // Returns an empty string when no config has been loaded yet.
        return currentConfig?.remarks.orEmpty()
    }

    // ==================== 内部方法 ====================

    private fun requestStart(
        context: Context,
        showToast: Boolean,
        socksPort: Int? = null,
        portAttempt: Int = 0,
        restartRequestedAt: Long? = null
    ): Boolean {
        // Without a bound service the state machine is bypassed and the service is launched
        // directly; applySessionPortFromIntent later moves the state to STARTING when the service
        // handles the intent.
        if (getService() == null) {
            startContextService(
                context,
                showToast,
                socksPort ?: SettingsManager.getConfiguredSocksPort(),
                portAttempt,
                restartRequestedAt
            )
            return true
        }
        synchronized(lifecycleLock) {
            // restartRequestedAt is set only by completeStop's relaunch, and an explicit stop
            // recorded after it cancels that relaunch.
            if (restartRequestedAt != null && restartRequestedAt < lastExplicitStopAt) {
                Log.d("sulian.v2.com", "V2RayServiceManager.requestStart: discard cancelled internal restart")
                return false
            }
            when (coreState) {
                // A start requested while already starting or running is treated as a duplicate
                // and rejected.
                CoreState.RUNNING, CoreState.STARTING -> {
                    Log.d(
                        "sulian.v2.com",
                        "V2RayServiceManager.requestStart: state=$coreState, skip duplicate start"
                    )
                    return false
                }

                // While stopping, the request is stored and reported as accepted; completeStop
                // performs the launch once the stop finishes.
                CoreState.STOPPING -> {
                    restartAfterStop.set(true)
                    pendingRestartPort = socksPort ?: SettingsManager.getConfiguredSocksPort()
                    pendingRestartAttempt = portAttempt
                    Log.d("sulian.v2.com", "V2RayServiceManager.requestStart: defer until stop completes")
                    return true
                }

                CoreState.STOPPED -> {
                    // Claiming STARTING under the lock makes a concurrent second request fall into
                    // the duplicate branch.
                    coreState = CoreState.STARTING
                    stopRequested.set(false)
                }
            }
        }
        // The service is launched outside the lock, after the state has been claimed.
        startContextService(
            context,
            showToast,
            socksPort ?: SettingsManager.getConfiguredSocksPort(),
            portAttempt,
            restartRequestedAt
        )
        return true
    }

    private fun startContextService(
        context: Context,
        showToast: Boolean,
        socksPort: Int,
        portAttempt: Int,
        restartRequestedAt: Long? = null
    ) {
        // Each validation failure below reverts STARTING through abandonStartRequest and reports a
        // reason string to the UI under code 32.
        val guid = MmkvManager.getSelectServer()
        if (guid == null) {
            abandonStartRequest()
            MessageUtil.sendMsg2UI(context, 32, "missing_selected_server")
            return
        }
        val config = MmkvManager.decodeServerConfig(guid)
        if (config == null) {
            abandonStartRequest()
            MessageUtil.sendMsg2UI(context, 32, "missing_local_config")
            return
        }
        Log.d(
            "sulian.v2.com",
            "V2RayServiceManager.startContextService: start guid=$guid remarks=${config.remarks} server=${config.server} port=${config.serverPort}"
        )
        // CUSTOM and POLICYGROUP configs skip the address check; every other type needs a server
        // that is either a valid URL or a pure IP address.
        if (config.configType != EConfigType.CUSTOM
            && config.configType != EConfigType.POLICYGROUP
            && !Utils.isValidUrl(config.server)
            && !Utils.isPureIpAddress(config.server.orEmpty())
        ) {
            abandonStartRequest()
            MessageUtil.sendMsg2UI(context, 32, "invalid_server_address")
            return
        }
        if (showToast) {
            if (MmkvManager.decodeSettingsBool("pref_proxy_sharing_enabled")) {
                context.toast(R.string.toast_warning_pref_proxysharing_short)
            } else {
                context.toast(R.string.toast_services_start)
            }
        }
        // The service class follows the current VPN mode setting at launch time.
        val intent = if (SettingsManager.isVpnMode()) {
            Intent(context.applicationContext, V2RayVpnService::class.java)
        } else {
            Intent(context.applicationContext, V2RayProxyOnlyService::class.java)
        }
        // These extras are read back by applySessionPortFromIntent when the service handles the
        // command.
        intent.putExtra(EXTRA_SESSION_SOCKS_PORT, socksPort)
        intent.putExtra(CellularFallback.EXTRA_NETWORK, CellularFallback.selectedHandle)
        intent.putExtra(EXTRA_SESSION_PORT_ATTEMPT, portAttempt)
        // Only internal restarts carry a timestamp; without one, applySessionPortFromIntent reads
        // -1 and skips the cancellation check.
        restartRequestedAt?.let { intent.putExtra(EXTRA_RESTART_REQUEST_AT, it) }
        ContextCompat.startForegroundService(context, intent)
    }

    private fun abandonStartRequest() {
        synchronized(lifecycleLock) {
            // Only STARTING is reverted, so a concurrent STOPPING or RUNNING is left untouched.
            if (coreState == CoreState.STARTING) coreState = CoreState.STOPPED
        }
    }

    /**
     * Called by the service for each start command; returns true only when this command should go
     * on to start the core.
     */
    fun applySessionPortFromIntent(intent: Intent?): Boolean {
        val requestedPort = intent?.getIntExtra(EXTRA_SESSION_SOCKS_PORT, -1) ?: -1
        val requestedAttempt = intent?.getIntExtra(EXTRA_SESSION_PORT_ATTEMPT, 0) ?: 0
        // A missing extra (-1) or an out-of-range value such as 70000 falls back to the configured
        // SOCKS port.
        val socksPort = requestedPort.takeIf { it in 1..65535 }
            ?: SettingsManager.getConfiguredSocksPort()
        synchronized(lifecycleLock) {
            val requestedAt = intent?.getLongExtra(EXTRA_RESTART_REQUEST_AT, -1L) ?: -1L
            // For example, a restart stamped at 100 ns that arrives after an explicit stop at 150
            // ns is discarded, and the service stops itself if no start is in progress.
            if (requestedAt >= 0L && requestedAt < lastExplicitStopAt) {
                Log.d("sulian.v2.com", "V2RayServiceManager.applySessionPortFromIntent: discard cancelled internal restart")
                if (coreState == CoreState.STOPPED || coreState == CoreState.STOPPING) getService()?.stopSelf()
                return false
            }
            // During a stop the command is stored as a pending restart, just as requestStart does,
            // and the caller is told not to start.
            if (coreState == CoreState.STOPPING) {
                restartAfterStop.set(true)
                pendingRestartPort = socksPort
                pendingRestartAttempt = requestedAttempt.coerceAtLeast(0)
                return false
            }
            if (coreState == CoreState.RUNNING) {
                Log.d(
                    "sulian.v2.com",
                    "V2RayServiceManager.applySessionPortFromIntent: ignore duplicate command in $coreState"
                )
                return false
            }
            // The session port becomes the runtime port the core config uses, and a negative
            // attempt is clamped to 0.
            SettingsManager.setRuntimeSocksPort(socksPort)
            activePortAttempt = requestedAttempt.coerceAtLeast(0)
            // A service launched while the state was STOPPED, as happens when requestStart found
            // no bound service, claims STARTING here; a state already STARTING is kept.
            if (coreState == CoreState.STOPPED) {
                stopRequested.set(false)
                coreState = CoreState.STARTING
            }
            serviceReady = false
        }
        Log.d(
            "sulian.v2.com",
            "V2RayServiceManager.applySessionPortFromIntent: port=$socksPort attempt=$requestedAttempt"
        )
        return true
    }

    /**
     * Called by the service to start the core; returns true when the core is running. On a failure
     * it returns false after reporting it, or silently when a stop or a port fallback has taken
     * over.
     */
    fun startCoreLoop(
        vpnInterface: ParcelFileDescriptor?,
        emitStartSuccess: Boolean = true
    ): Boolean {
        // An early check without the lock; the state is examined again under the lock just below.
        if (stopRequested.get()) {
            Log.d("sulian.v2.com", "V2RayServiceManager.startCoreLoop: stop already requested")
            return false
        }
        synchronized(lifecycleLock) {
            when (coreState) {
                CoreState.RUNNING -> {
                    Log.d("sulian.v2.com", "V2RayServiceManager.startCoreLoop: already running, skip")
                    // When the core is already running, success is re-sent only if an earlier
                    // start had already marked the service ready.
                    if (serviceReady) notifyStartSuccess("already_running")
                    return true
                }
                // STOPPED is also claimed as STARTING, because the service can call this without
                // going through requestStart.
                CoreState.STARTING, CoreState.STOPPED -> coreState = CoreState.STARTING
                CoreState.STOPPING -> {
                    Log.d("sulian.v2.com", "V2RayServiceManager.startCoreLoop: stop in progress")
                    return false
                }
            }
        }

        val service = getService() ?: return false
        val guid = MmkvManager.getSelectServer()
        if (guid == null) {
            notifyStartFailure("missing_selected_server")
            return false
        }

        val config = MmkvManager.decodeServerConfig(guid)
        if (config == null) {
            notifyStartFailure("missing_local_config")
            return false
        }
        if (!SettingsManager.initAssets(service, service.assets)) {
            notifyStartFailure("geo_assets_prepare_failed")
            return false
        }

        // The config is generated inside StartupLimits.withDnsBudget; a false status aborts
        // startup, and content is the config text handed to the core.
        val result = StartupLimits.withDnsBudget {
            V2rayConfigManager.getV2rayConfig(service, guid)
        }
        if (!result.status) {
            notifyStartFailure("config_generation_failed")
            return false
        }

        Log.d(
            "sulian.v2.com",
            "V2RayServiceManager.startCoreLoop: guid=$guid remarks=${config.remarks} server=${config.server} port=${config.serverPort}"
        )

        // The receiver is registered once per session for the service action and for screen on,
        // off and user-present events.
        if (!receiverRegistered) {
            try {
                ContextCompat.registerReceiver(
                    service,
                    mMsgReceive,
                    IntentFilter("sulian.v2.com.action.service").apply {
                        addAction(Intent.ACTION_SCREEN_ON)
                        addAction(Intent.ACTION_SCREEN_OFF)
                        addAction(Intent.ACTION_USER_PRESENT)
                    },
                    Utils.receiverFlags()
                )
                receiverRegistered = true
            } catch (e: Exception) {
                Log.e("sulian.v2.com", "Failed to register broadcast receiver", e)
                notifyStartFailure("receiver_registration_failed", e)
                return false
            }
        }
        currentConfig = config
        // With HevTun the core receives fd 0; otherwise it receives the VPN interface descriptor,
        // or 0 when there is none.
        val fd = if (SettingsManager.isUsingHevTun()) 0 else (vpnInterface?.fd ?: 0)
        try {
            coreController.startLoop(result.content, fd)
        } catch (e: Exception) {
            try {
                // Walks the cause chain for a message naming geosite.dat or geoip.dat. On a match
                // with no pending stop, the bundled assets are restored (third argument true) and
                // the start is retried once; anything else is rethrown to the outer handler.
                val assetRejected = generateSequence<Throwable>(e) { it.cause }.any {
                    it.message?.let { message ->
                        message.contains("geosite.dat", ignoreCase = true)
                            || message.contains("geoip.dat", ignoreCase = true)
                    } == true
                }
                if (!assetRejected || stopRequested.get()) throw e
                Log.w("sulian.v2.com", "Core rejected geo assets; restoring bundled files and retrying once", e)
                if (!SettingsManager.initAssets(service, service.assets, true)) {
                    throw IOException("Unable to restore private geo assets", e)
                }
                // A stop raised while the assets were being restored cancels the retry.
                if (stopRequested.get()) return false
                coreController.startLoop(result.content, fd)
            } catch (e: Exception) {
            Log.e("sulian.v2.com", "Failed to start Core loop", e)
            // If the local port is in use, the config is not CUSTOM and a fallback could be
            // scheduled, the method returns without reporting a failure and completeStop later
            // relaunches on the new port. For example, attempt 0 yields next attempt 1, which is
            // allowed; attempt 2 yields 3, so the failure is reported instead.
            if (isAddressInUse(e) && config.configType != EConfigType.CUSTOM && schedulePortFallback()) {
                Log.w(
                    "sulian.v2.com",
                    "Local SOCKS port ${SettingsManager.getSocksPort()} is occupied; scheduling session port fallback"
                )
                return false
            }
            notifyStartFailure("core_start_exception", e)
            return false
            }
        }
        // A stop that arrived while startLoop was running wins, and startup ends quietly.
        if (stopRequested.get()) {
            Log.d("sulian.v2.com", "V2RayServiceManager.startCoreLoop: stop requested during startup")
            return false
        }
        // startLoop can return before the core reports running, so the loop polls until the
        // deadline.
        val deadline = SystemClock.elapsedRealtime() + CORE_START_WAIT_TIMEOUT_MS
        while (!coreController.isRunning && SystemClock.elapsedRealtime() < deadline) {
            SystemClock.sleep(CORE_START_POLL_INTERVAL_MS)
        }
        // If the core is still not running after about 3000 ms, the failure is reported and the
        // notification removed.
        if (!coreController.isRunning) {
            notifyStartFailure("core_not_running")
            NotificationManager.cancelNotification()
            return false
        }
        synchronized(lifecycleLock) {
            // RUNNING is set only if no stop intervened during the wait; otherwise the concurrent
            // stop takes precedence.
            if (coreState != CoreState.STARTING || stopRequested.get()) return false
            coreState = CoreState.RUNNING
        }

        // When emitStartSuccess is false, the caller is expected to call notifyStartSuccess itself
        // later.
        if (emitStartSuccess) {
            notifyStartSuccess()
        }
        return true
    }

    /**
     * Marks the service ready only while the state is RUNNING, no stop is pending and the core
     * reports running. It then sends code 31 with the content, and notification errors are logged
     * without changing the true result.
     */
    fun notifyStartSuccess(content: String = ""): Boolean {
        val service = getService() ?: return false
        synchronized(lifecycleLock) {
            if (coreState != CoreState.RUNNING || stopRequested.get() || !coreController.isRunning) {
                Log.d("sulian.v2.com", "V2RayServiceManager.notifyStartSuccess: start is no longer active")
                return false
            }
            serviceReady = true
        }
        MessageUtil.sendMsg2UI(service, 31, content)
        try {
            NotificationManager.showNotification(currentConfig)
            NotificationManager.startSpeedNotification(currentConfig)
        } catch (e: Exception) {
            Log.e("sulian.v2.com", "Failed to startup service", e)
        }
        return true
    }

    /**
     * Checks every cause in the chain, ignoring case, for either form of the address-in-use
     * message.
     */
    private fun isAddressInUse(error: Throwable): Boolean =
        generateSequence<Throwable>(error) { it.cause }.any { cause ->
            val message = cause.message ?: return@any false
            message.contains("address already in use", ignoreCase = true) ||
                message.contains("EADDRINUSE", ignoreCase = true)
        }

    /**
     * Does not stop anything by itself: it sets the stop flag, STOPPING and a pending restart,
     * which completeStop applies when the stop finishes.
     */
    private fun schedulePortFallback(): Boolean {
        synchronized(lifecycleLock) {
            val nextAttempt = activePortAttempt + 1
            if (nextAttempt >= MAX_PORT_BIND_ATTEMPTS) return false
            val port = findAvailableLoopbackPort() ?: return false
            pendingRestartPort = port
            pendingRestartAttempt = nextAttempt
            restartAfterStop.set(true)
            stopRequested.set(true)
            coreState = CoreState.STOPPING
            return true
        }
    }

    private fun findAvailableLoopbackPort(): Int? {
        repeat(8) {
            try {
                ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { socket ->
                    val candidate = socket.localPort
                    if (candidate in 1..65534 && candidate != SettingsManager.getSocksPort()) {
                        return candidate
                    }
                }
            } catch (e: Exception) {
                Log.w("sulian.v2.com", "Unable to allocate local SOCKS fallback candidate", e)
            }
        }
        return null
    }

    /**
     * Clears readiness and reports the detail under code 32, but leaves coreState unchanged.
     */
    fun notifyStartFailure(reason: String, error: Throwable? = null) {
        synchronized(lifecycleLock) { serviceReady = false }
        val detail = buildFailureDetail(reason, error)
        if (error == null) {
            Log.e("sulian.v2.com", "V2Ray start failed: $detail")
        } else {
            Log.e("sulian.v2.com", "V2Ray start failed: $detail", error)
        }
        getService()?.let {
            MessageUtil.sendMsg2UI(it, 32, detail)
        }
    }

    /**
     * For example, reason core_start_exception with IOException("bind: address already in use")
     * and no cause yields "core_start_exception|exception:java.io.IOException:bind: address
     * already in use|stack:" followed by up to 12 frames. At most 4 causes are included, newlines
     * are flattened and the result is cut to 3200 characters.
     */
    private fun buildFailureDetail(reason: String, error: Throwable?): String {
        if (error == null) return reason
        val exceptionChain = generateSequence<Throwable>(error) { it.cause }
            .take(4)
            .joinToString(" <- ") { cause ->
                val message = cause.message?.replace('\n', ' ')?.replace('\r', ' ')?.trim().orEmpty()
                if (message.isBlank()) cause::class.java.name else "${cause::class.java.name}:$message"
            }
        val stackTrace = error.stackTrace
            .take(12)
            .joinToString(" > ") { "${it.className}.${it.methodName}:${it.lineNumber}" }
        return buildString {
            append(reason)
            append("|exception:")
            append(exceptionChain)
            if (stackTrace.isNotBlank()) {
                append("|stack:")
                append(stackTrace)
            }
        }.take(MAX_FAILURE_DETAIL_LENGTH)
    }

    /**
     * Sets STOPPING before stopping the loop. If stopLoop throws or the core still runs, it
     * returns false, completeStop is skipped and the state stays STOPPING; deferCompletion lets
     * the caller run completeStop later.
     */
    fun stopCoreLoop(deferCompletion: Boolean = false): Boolean {
        synchronized(lifecycleLock) {
            coreState = CoreState.STOPPING
            serviceReady = false
        }

        Log.d("sulian.v2.com", "V2RayServiceManager.stopCoreLoop: stopLoop")
        try {
            coreController.stopLoop()
        } catch (e: Exception) {
            Log.e("sulian.v2.com", "Failed to stop V2Ray loop", e)
            return false
        }
        if (coreController.isRunning) {
            Log.e("sulian.v2.com", "V2RayServiceManager.stopCoreLoop: core is still running")
            return false
        }
        if (!deferCompletion) completeStop()
        return true
    }

    fun completeStop() {
        val service = getService()

        // Clearing the stop flag here allows the next startCoreLoop to proceed.
        stopRequested.set(false)

        SettingsManager.clearRuntimeSocksPort()

        NotificationManager.cancelNotification()
        // The flag is reset in finally, so a failed unregister still allows a fresh registration
        // on the next start.
        if (receiverRegistered && service != null) {
            try {
                service.unregisterReceiver(mMsgReceive)
            } catch (e: Exception) {
                Log.e("sulian.v2.com", "Failed to unregister broadcast receiver", e)
            } finally {
                receiverRegistered = false
            }
        }

        val shouldRestart: Boolean
        val requestedAt: Long
        val restartPort: Int?
        val restartAttempt: Int
        // Reads and clears the restart plan and sets STOPPED in one locked step, so requestStart
        // below sees STOPPED and can claim STARTING.
        synchronized(lifecycleLock) {
            shouldRestart = restartAfterStop.getAndSet(false)
            // Stamped under the same lock that acceptStopCommand uses, so an explicit stop after
            // this point makes the relaunch discardable.
            requestedAt = SystemClock.elapsedRealtimeNanos()
            restartPort = pendingRestartPort
            restartAttempt = pendingRestartAttempt
            pendingRestartPort = null
            pendingRestartAttempt = 0
            coreState = CoreState.STOPPED
        }
        // A relaunch needs the service that is still bound; with no service, a pending restart is
        // dropped.
        if (shouldRestart && service != null) {
            requestStart(
                service.applicationContext,
                showToast = false,
                socksPort = restartPort ?: SettingsManager.getConfiguredSocksPort(),
                portAttempt = restartAttempt,
                restartRequestedAt = requestedAt
            )
        }

        // The stop-success message is sent after any relaunch has been requested.
        service?.let { MessageUtil.sendMsg2UI(it, AppConfig.MSG_STATE_STOP_SUCCESS, "") }
    }

    fun queryStats(tag: String, link: String): Long {
        return coreController.queryStats(tag, link)
    }

    /**
     * Ignores every message when no service control is bound; otherwise it handles the int extra
     * "key" first and the intent action second.
     */
    private class ReceiveMessageHandler : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val serviceControl = serviceControl?.get() ?: return
            when (intent?.getIntExtra("key", 0)) {
                1 -> {
                    // Reports running only when the state, the readiness flag and the native
                    // controller all agree.
                    val running = synchronized(lifecycleLock) {
                        coreState == CoreState.RUNNING && serviceReady && coreController.isRunning
                    }
                    if (running) {
                        MessageUtil.sendMsg2UI(serviceControl.service, AppConfig.MSG_STATE_RUNNING, "")
                    } else {
                        MessageUtil.sendMsg2UI(serviceControl.service, AppConfig.MSG_STATE_NOT_RUNNING, "")
                    }
                }

                // Key 4 stops like stopVService: it clears the cellular fallback and records an
                // explicit stop that cancels pending restarts.
                4 -> {
                    Log.i("sulian.v2.com", "Stop Service")
                    Log.d("sulian.v2.com", "V2RayServiceManager.ReceiveMessageHandler: MSG_STATE_STOP running=${coreController.isRunning}")
                    CellularFallback.clear()
                    acceptStopCommand()
                    serviceControl.stopService()
                }

                // Key 5 restarts without stamping an explicit stop, so completeStop relaunches on
                // the configured port with attempt 0.
                5 -> {
                    CellularFallback.retainForRestart(serviceControl.service)
                    Log.i("sulian.v2.com", "Restart Service")
                    Log.d("sulian.v2.com", "V2RayServiceManager.ReceiveMessageHandler: MSG_STATE_RESTART running=${coreController.isRunning}")
                    restartAfterStop.set(true)
                    stopRequested.set(true)
                    synchronized(lifecycleLock) {
                        coreState = CoreState.STOPPING
                        pendingRestartPort = SettingsManager.getConfiguredSocksPort()
                        pendingRestartAttempt = 0
                    }
                    serviceControl.stopService()
                }

                // Key 6 runs a delay test and echoes the request id with its result.
                6 -> {
                    val requestId = intent?.getStringExtra("request_id").orEmpty()
                    measureV2rayDelay(requestId)
                }
            }

            // Screen events turn the speed notification on and off while the receiver is
            // registered.
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    Log.i("sulian.v2.com", "SCREEN_ON, start querying stats")
                    NotificationManager.startSpeedNotification(currentConfig)
                }

                Intent.ACTION_SCREEN_OFF -> {
                    Log.i("sulian.v2.com", "SCREEN_OFF, stop querying stats")
                    NotificationManager.stopSpeedNotification(currentConfig)
                }
            }
        }
    }

    private fun measureV2rayDelay(requestId: String = "") {
        // No test is run while the core is not running, and no reply is sent.
        if (coreController.isRunning == false) {
            return
        }

        // Runs on the IO dispatcher so that the network measurement does not block the receiver
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            val service = getService() ?: return@launch
            var time = -1L
            var errorStr = ""

            try {
                time = coreController.measureDelay(SettingsManager.getDelayTestUrl())
            } catch (e: Exception) {
                Log.e("sulian.v2.com", "Failed to measure delay with primary URL", e)
                // Keeps the text after the first `":` in the message. For example,
                // {"error":"timeout"} becomes "timeout"}, and a message without that delimiter is
                // kept whole.
                errorStr = e.message?.substringAfter("\":") ?: "empty message"
            }
            // A result of -1, either returned or left over from a thrown exception, triggers a
            // retry with the alternative URL.
            if (time == -1L) {
                try {
                    time = coreController.measureDelay(SettingsManager.getDelayTestUrl(true))
                } catch (e: Exception) {
                    Log.e("sulian.v2.com", "Failed to measure delay with alternative URL", e)
                    errorStr = e.message?.substringAfter("\":") ?: "empty message"
                }
            }

            val result = if (time >= 0) {
                service.getString(R.string.connection_test_available, time)
            } else {
                service.getString(R.string.connection_test_error, errorStr)
            }
            MessageUtil.sendMsg2UI(service, 61, result, requestId)
            // 额外发送远端IP信息
            if (time >= 0) {
                // A second message carries the result plus the remote IP info, and is sent only
                // when that info is not null.
                val remoteIPInfo = SpeedtestManager.getRemoteIPInfo()
                if (remoteIPInfo != null) {
                    MessageUtil.sendMsg2UI(
                        service,
                        61,
                        "$result\n$remoteIPInfo",
                        requestId
                    )
                }
            }
        }
    }

    /**
     * Returns null when there is no reference, the reference has been cleared, or the control
     * holds no service.
     */
    private fun getService(): Service? {
        return serviceControl?.get()?.service
    }

    /**
     * The startup and status callbacks do nothing and return 0; shutdown asks the bound service to
     * stop and returns -1 when there is none or stopService throws.
     */
    private class CoreCallback : CoreCallbackHandler {
        override fun startup(): Long {
            return 0
        }

        override fun shutdown(): Long {
            val serviceControl = serviceControl?.get() ?: return -1
            try {
                serviceControl.stopService()
            } catch (e: Exception) {
                Log.e("sulian.v2.com", "Failed to stop service in callback", e)
                return -1
            }
            return 0
        }

        override fun onEmitStatus(l: Long, s: String?): Long {
            return 0
        }
    }
}
