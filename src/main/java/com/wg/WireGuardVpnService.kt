/*
 * Runs a WireGuard tunnel as an Android foreground VPN service, with an optional session time
 * limit. onStartCommand parses the config passed in the intent, adds the excluded apps, and brings
 * the tunnel up on an IO coroutine. It then derives and stores a session end time and starts a
 * one-second CountDownTimer, while a separate loop reads traffic counters every second to report
 * speeds. Listeners in the companion set receive state, speed and time-left updates, and the
 * static instance lets companion code reach the live tunnel. Expiry or onDestroy takes the tunnel
 * down and clears the stored end time.
 */
package com.wg

import ads_mobile_sdk.DeferredTask
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.VpnSystemUtils
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.notification.VpnRefreshTimerNotification
import com.valtavo.lib.CallbackDispatcher
import com.valtavo.lib.R
import com.valtavo.lib.status.VpnStatusService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.Interface
import java.io.BufferedReader
import java.io.StringReader
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WireGuardVpnService : VpnService() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy. registerCallback and tunnelState read it to
         * reach the tunnel, and it is null while no service is running.
         */
        var instance: WireGuardVpnService? = null
        /**
         * A CopyOnWriteArraySet lets the IO, Default and timer threads iterate it while other
         * threads add or remove listeners, without a ConcurrentModificationException. Adding the
         * same listener twice has no effect.
         */
        private val callbacks = CopyOnWriteArraySet<VpnStatusCallback>()

        /**
         * Listeners run on the caller's thread, which is an IO thread when called from
         * onStartCommand's coroutine. Listeners that touch UI must switch threads themselves.
         */
        fun notifyCallbacks(state: Tunnel.State, message: String) {
            callbacks.forEach { it.onStateChanged(state, message) }
        }

        fun registerCallback(cb: VpnStatusCallback) {
            callbacks.add(cb)
            // tunnel is lateinit and only assigned in onStartCommand, so this check stops a
            // created but not yet started service from throwing
            // UninitializedPropertyAccessException.
            val state = instance?.let { if (it::tunnel.isInitialized) it.tunnel.state else null }
                ?: Tunnel.State.DOWN
            // Sends the current state at once with an empty message, so a new listener does not
            // wait for the next change.
            cb.onStateChanged(state, "")
            Handler(Looper.getMainLooper())
                .postDelayed(DeferredTask(cb, 20), 2500L)
        }

        /** The tunnel's state now; DOWN while no service or tunnel exists (DeferredTask kind 20 re-sends it). */
        val tunnelState: Tunnel.State
            get() = instance?.let { if (it::tunnel.isInitialized) it.tunnel.state else null } ?: Tunnel.State.DOWN

        /**
         * Removing a listener that was never registered just returns false.
         */
        fun unregisterCallback(callback: VpnStatusCallback) {
            try {
                callbacks.remove(callback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Returns the config unchanged when apps is empty or the interface already has an include
         * list, so exclusions are never mixed with included applications.
         */
        fun withDisallowedApps(config: Config, apps: Array<String>): Config {
            if (apps.isEmpty() || config.`interface`.includedApplications.isNotEmpty()) return config
            return try {
                // Rebuilds the interface field by field: existing exclusions first, then apps,
                // with listen port and MTU copied only when present. Peers are added back
                // unchanged. For example, a config excluding [a] with apps [b] yields exclusions
                // [a, b].
                Config.Builder().setInterface(
                    Interface.Builder()
                        .setKeyPair(config.`interface`.keyPair)
                        .addAddresses(config.`interface`.addresses)
                        .addDnsServers(config.`interface`.dnsServers)
                        .addDnsSearchDomains(config.`interface`.dnsSearchDomains)
                        .excludeApplications(config.`interface`.excludedApplications)
                        .excludeApplications(apps.toList())
                        .also { builder ->
                            config.`interface`.listenPort.ifPresent { builder.setListenPort(it) }
                            config.`interface`.mtu.ifPresent { builder.setMtu(it) }
                        }.build()
                ).also { b -> config.peers.forEach { b.addPeer(it) } }.build()
            } catch (e: BadConfigException) {
                e.printStackTrace(); config
            }
        }

        /**
         * The foreground and update notifications share this id, so each speed update replaces the
         * "Connecting..." notification.
         */
        private const val NOTIFICATION_ID = 1001

        private const val KEY_LEFT_TIME = "key_left_time"
        private const val KEY_TIME_SAVE_TIME = "key_time_save_time"
        /**
         * Epoch-millisecond end of the timed session. onStartCommand reuses it while it is still
         * in the future, so a restart resumes the same session instead of granting a fresh
         * duration.
         */
        private const val KEY_WG_SESSION_END_MS = "key_wg_session_end_ms"

        /**
         * Uses 1024-based units and picks the largest unit that is at least 1. For example, 1536
         * gives "1.5 KB/s", 2,621,440 gives "2.50 MB/s" and 900 gives "900 B/s". String.format
         * uses the default locale, so the decimal separator can differ.
         */
        fun formatSpeed(bytesPerSec: Long): String {
            val kb = bytesPerSec / 1024.0
            val mb = kb / 1024.0
            return when {
                mb >= 1.0 -> String.format("%.2f MB/s", mb)
                kb >= 1.0 -> String.format("%.1f KB/s", kb)
                else -> "$bytesPerSec B/s"
            }
        }
    }

    /**
     * With a SupervisorJob, a failing child (the connect or the speed loop) does not cancel its
     * siblings. job.cancel in onDestroy ends all of them.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Main)

    private lateinit var tunnel: WgTunnel

    private lateinit var backend: GoBackend
    lateinit var preferences: SettingPreferences
    private var sessionTimer: CountDownTimer? = null
    private var speedJob: Job? = null
    private var config: Config? = null
    /**
     * Whole seconds left, shown in the notification. Zero hides the time text.
     */
    private var remainingSeconds = 0
    /**
     * Zero means no timed session has been set.
     */
    var sessionEndMs = 0L

    /**
     * Makes the four-minute warning show once per session. It is reset on expiry and in onDestroy.
     */
    private var refreshNotified = false

    /**
     * lastTotalTx, lastTotalRx and lastSampleTime hold the previous sample, which the next speed
     * delta is measured against.
     */
    private var lastTotalTx = 0L
    private var lastTotalRx = 0L
    private var lastSampleTime = 0L

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = SettingPreferences(applicationContext, Gson())
        backend = GoBackend(this)

        // Notification channels exist only from API 26, so the channel is created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = VpnSystemUtils.createVpnStatusChannel()
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent or a missing config returns before startForeground and asks the system not
        // to restart the service.
        val configStr = intent?.getStringExtra("WG_CONFIG") ?: return START_NOT_STICKY
        // Duration in seconds, defaulting to 3600. A negative value means an untimed session.
        val timerDurationSec = intent.getLongExtra("TIMER_DURATION", 3600L)
        val name = intent.getStringExtra("WG_NAME") ?: ""

        // The intent's list takes priority over the stored filtered-app list.
        val disallowed = intent.getStringArrayExtra("DISALLOWED_APPS")
            ?: preferences.getFilteredApps().apps.toTypedArray()

        // Each start command creates a new tunnel object, which the speed loop and tunnelState
        // then read.
        tunnel = WgTunnel().also { it.name = name }
        // The counters are reset so the first delta is not measured against the previous tunnel's
        // totals.
        lastTotalTx = 0L; lastTotalRx = 0L
        // If parsing fails, config is null and the service stops further below.
        config = try {
            val base = Config.parse(BufferedReader(StringReader(configStr)))
            withDisallowedApps(base, disallowed)
        } catch (e: Exception) {
            e.printStackTrace(); null
        }
        // For example, 1800 becomes 1,800,000 ms, while -1 stays -1 and skips the timer.
        val durationMs = if (timerDurationSec < 0L) -1L else timerDurationSec * 1000L

        if (config != null) {
            // setState blocks while the tunnel comes up, so it runs on IO.
            scope.launch(Dispatchers.IO) {
                try {
                    backend.setState(tunnel, Tunnel.State.UP, this@WireGuardVpnService.config)
                    notifyCallbacks(Tunnel.State.UP, "DE")
                    // CountDownTimer posts to the looper of the thread that builds it, so it is
                    // created on Main.
                    withContext(Dispatchers.Main) {
                        if (durationMs >= 0L) {
                            val now = System.currentTimeMillis()
                            val storedEnd = preferences.prefs.getLong(KEY_WG_SESSION_END_MS, 0L)
                            // If a stored end of 10:30 is found at 10:00, 30 minutes remain. A
                            // stored value of 0 or a past time gives now plus durationMs.
                            sessionEndMs = if (storedEnd > now) storedEnd else now + durationMs
                            preferences.prefs.edit()
                                .putLong(KEY_WG_SESSION_END_MS, sessionEndMs).apply()
                            scheduleSessionTimer()
                        }
                    }
                } catch (e: Exception) {
                    // If the connection fails, the service drops its config and stops.
                    e.printStackTrace(); config = null
                    withContext(Dispatchers.Main) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
                }
            }
        }

        // Runs before the coroutine connects, so the foreground notification is posted straight
        // away.
        startForeground(NOTIFICATION_ID, buildNotification("Connecting...", "0 B/s"))
        // Cancelling the old loop stops repeated start commands from running two samplers at once.
        speedJob?.cancel()
        // The loop only ends through cancellation. A CancellationException thrown by the inner
        // delay is swallowed by the catch, but the delay at the end of the loop throws it again.
        speedJob = scope.launch(Dispatchers.Default) {
            while (true) {
                try {
                    val t = if (::tunnel.isInitialized) tunnel else null
                    val b = if (::backend.isInitialized) backend else null
                    // Wait until the tunnel and backend exist and the tunnel is up before sampling traffic
                    if (t == null || b == null || t.state != Tunnel.State.UP) {
                        delay(1000)
                        continue
                    }
                    val stats = b.getStatistics(t)
                    val nowMs = SystemClock.elapsedRealtime()
                    val curTx = stats.totalTx()
                    val curRx = stats.totalRx()

                    // Speed is the byte delta times 1000 divided by the elapsed ms. For example,
                    // 512,000 more bytes over 1000 ms gives 512,000 B/s, shown as "500.0 KB/s".
                    val elapsed = nowMs - lastSampleTime
                    val txSpeed = if (elapsed > 0) (curTx - lastTotalTx) * 1000 / elapsed else 0L
                    val rxSpeed = if (elapsed > 0) (curRx - lastTotalRx) * 1000 / elapsed else 0L

                    lastTotalTx = curTx
                    lastTotalRx = curRx
                    lastSampleTime = nowMs
                    val txFmt = formatSpeed(txSpeed); val rxFmt = formatSpeed(rxSpeed)
                    // Speed listeners run on a Default dispatcher thread.
                    callbacks.forEach { it.onSpeedChanged(txFmt, rxFmt) }
                    withContext(Dispatchers.Main) {
                        getSystemService(NotificationManager::class.java).notify(
                            NOTIFICATION_ID,
                            buildNotification("Connected", "↑ $txFmt ↓ $rxFmt")
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(1000)
            }
        }
        // Runs after startForeground, so the service stops properly when the config could not be
        // parsed.
        if (config == null) {
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            return START_NOT_STICKY
        }
        // A sticky restart delivers a null intent, which returns at the first check above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Timers stop and job is cancelled before DOWN is sent, so the speed loop cannot post a
        // "Connected" notification afterwards.
        sessionTimer?.cancel()
        sessionTimer = null
        refreshNotified = false
        VpnRefreshTimerNotification.cancel(this)
        speedJob?.cancel()
        job.cancel(); instance = null
        notifyCallbacks(Tunnel.State.DOWN, "")
        stopForeground(true)
        if (::preferences.isInitialized) preferences.clearWgSessionEnd()
        // A separate scope is used because job is already cancelled. DOWN is attempted twice, 200
        // ms apart, and each failure is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            if (!::backend.isInitialized) backend = GoBackend(this@WireGuardVpnService)
            try {
                if (::tunnel.isInitialized) backend.setState(tunnel, Tunnel.State.DOWN, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            delay(200)
            try {
                if (::tunnel.isInitialized) backend.setState(tunnel, Tunnel.State.DOWN, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val settings = SettingPreferences(applicationContext, Gson())
        // When this setting is on, VpnStatusService is started once the tunnel service ends. From
        // API 26 the helper is used instead of startService.
        if (settings.isPushAlways()) {
            val i = Intent(this, VpnStatusService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VpnSystemUtils.startWireGuardForeground(this, i)
            } else {
                startService(i)
            }
        }

        super.onDestroy()
    }

    /**
     * Expires the session at once if sessionEndMs has already passed. Otherwise it counts down the
     * remaining ms with one-second ticks.
     */
    fun scheduleSessionTimer() {
        sessionTimer?.cancel()
        sessionTimer = null
        val ms = sessionEndMs - System.currentTimeMillis()
        if (ms <= 0L) {
            onSessionExpired()
            return
        }
        val left = sessionEndMs - System.currentTimeMillis()

        // For example, 125,400 ms left gives 125 seconds.
        remainingSeconds = ((if (left < 0L) 0L else left) / 1000L).toInt()
        saveSessionState()
        callbacks.forEach { it.onTimeLeftChanged(remainingSeconds) }
        sessionTimer = object : CountDownTimer(ms, 1000L) {
            override fun onTick(unused: Long) {
                // Each tick recomputes the time left from the wall clock instead of the timer's
                // own value, so the saved state tracks sessionEndMs.
                val stillLeft = sessionEndMs - System.currentTimeMillis()
                if (stillLeft <= 0L) {
                    cancel(); onSessionExpired(); return
                }
                remainingSeconds =
                    ((sessionEndMs - System.currentTimeMillis()).coerceAtLeast(0L) / 1000L).toInt()
                saveSessionState()
                callbacks.forEach {
                    it.onTimeLeftChanged(
                        remainingSeconds
                    )
                }
                if (sessionEndMs > 0L) {
                    // Integer division gives 4 for anything from 240,000 to 299,999 ms left.
                    // Within that window the warning shows once, and only if that notification is
                    // enabled.
                    val leftMin = (sessionEndMs - System.currentTimeMillis()) / 60_000L
                    if (leftMin == 4L) {
                        if (!refreshNotified && VpnRefreshTimerNotification.isDisconnectNotifyEnabled(
                                this@WireGuardVpnService
                            )
                        ) {
                            VpnRefreshTimerNotification.show(
                                this@WireGuardVpnService
                            )
                            refreshNotified = true
                        }
                    }
                }
            }

            // Also expires the session in case no tick saw the end pass.
            override fun onFinish() {
                onSessionExpired()
            }
        }.start()
    }


    /**
     * Can be reached from scheduleSessionTimer, onTick or onFinish. Clearing the stored end means
     * the next start gets a fresh duration.
     */
    private fun onSessionExpired() {
        sessionTimer?.cancel()
        sessionTimer = null
        refreshNotified = false
        VpnRefreshTimerNotification.cancel(this)
        preferences.clearWgSessionEnd()
        CoroutineScope(Dispatchers.IO).launch { shutdownTunnelThenStopService() }
    }

    /**
     * The speed loop is cancelled first so it does not sample during teardown. DOWN is sent even
     * if setState failed, and stopSelf then leads to onDestroy.
     */
    private suspend fun shutdownTunnelThenStopService() {
        speedJob?.cancel()
        withContext(Dispatchers.IO) {
            try {
                if (::backend.isInitialized && ::tunnel.isInitialized) {
                    backend.setState(tunnel, Tunnel.State.DOWN, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        notifyCallbacks(Tunnel.State.DOWN, "")
        withContext(Dispatchers.Main) { stopSelf() }
    }

    /**
     * Each tick stores the ms left, the time of saving and the end time.
     */
    private fun saveSessionState() {
        val leftMs = (sessionEndMs - System.currentTimeMillis()).coerceAtLeast(0L)
        CallbackDispatcher.saveLong(preferences.prefs, KEY_LEFT_TIME, leftMs)
        CallbackDispatcher.saveLong(preferences.prefs, KEY_TIME_SAVE_TIME, System.currentTimeMillis())
        CallbackDispatcher.saveLong(preferences.prefs, KEY_WG_SESSION_END_MS, sessionEndMs)
    }


    /**
     * For example, 3725 s shows as "1:02:05" and 125 s as "02:05".
     */
    private fun buildNotification(status: String, speedText: String): Notification {
        val h = remainingSeconds / 3600
        val m = remainingSeconds % 3600 / 60
        val s = remainingSeconds % 60
        val timeStr = if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
        val text = status + if (remainingSeconds != 0) " Time left: $timeStr" else ""
        return NotificationCompat.Builder(this, "vpn_status").apply {
            // tunnel is always assigned before this runs, because onStartCommand sets it first.
            setContentTitle(tunnel.name); setContentText(text); setContentInfo(speedText)
            setSmallIcon(R.drawable.ic_onboarding_qrc)
            setPriority(NotificationCompat.PRIORITY_MAX)
            // Tapping the notification opens NavigationActivity, while the Disconnect action sends
            // a broadcast to DisconnectReceiver.
            setContentIntent(PendingIntent.getActivity(this@WireGuardVpnService, 1, Intent(this@WireGuardVpnService, NavigationActivity::class.java), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            addAction(0, "Disconnect", PendingIntent.getBroadcast(this@WireGuardVpnService, 0, Intent(this@WireGuardVpnService, DisconnectReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }.build()
    }
}
