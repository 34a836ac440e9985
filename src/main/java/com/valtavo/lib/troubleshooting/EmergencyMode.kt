/*
 * Emergency mode: when the app's servers cannot be reached, an emergency Shadowsocks profile from
 * the remote config is connected through EmergencyModeConnectionManager (the controller). start
 * reads the config from remoteConfigProvider; with none it waits for a manual entry (the
 * "keyEmergencyAwaitingManualConfig" flag), otherwise it connects. Every state change goes to the
 * callback; the controller's Shadowsocks states move this state to CONNECTED or back to IDLE.
 */
package com.valtavo.lib.troubleshooting

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.valtavo.lib.util.SharedPrefs

class EmergencyMode(
    activity: Activity,
    @JvmField var callback: EmergencyModeCallback?,
    /** Gives the stored emergency config string, or null when there is none yet. */
    @JvmField var remoteConfigProvider: (() -> Any?)?
) {

    enum class State {
        IDLE,
        FETCHING_REMOTE_CONFIG,
        MANUAL_ENTERING,
        CONNECTING,
        CONNECTED,
        CONNECTED_STEALTH;

        /** Every state but IDLE means emergency mode has been started and not stopped. */
        fun isActive(): Boolean = this != IDLE
    }

    @JvmField
    val controller = EmergencyModeConnectionManager(activity)

    @Volatile
    var state: State = State.IDLE
        private set

    /** Read by the dashboard; nothing in emergency mode queues a retry. */
    @JvmField
    var pendingRetry: Runnable? = null

    init {
        controller.stateListener = { serviceState ->
            if (serviceState == BaseService.State.Connected) {
                setState(State.CONNECTED)
            } else if (serviceState == BaseService.State.Stopped) {
                setState(State.IDLE)
            }
        }
    }

    /** The callback hears only real changes. */
    fun setState(newState: State) {
        if (state != newState) {
            state = newState
            callback?.onConnectionStateChanged(newState)
        }
    }

    /**
     * Connects the emergency profile; [launcher] asks for the VPN permission and starts the
     * Shadowsocks service (EmergencyModeConnectionManager.connect).
     */
    fun start(activity: Activity, launcher: ActivityResultLauncher<Void?>) {
        setState(State.FETCHING_REMOTE_CONFIG)
        val config = (remoteConfigProvider?.invoke() as String?)?.trim().orEmpty()
        // The flag is raised only while no config is at hand, so a later config clears it.
        activity.getSharedPreferences(SharedPrefs.NAME, 0).edit()
            .putBoolean("keyEmergencyAwaitingManualConfig", config.isEmpty()).apply()
        if (config.isEmpty()) {
            setState(State.MANUAL_ENTERING)
            return
        }
        setState(State.CONNECTING)
        controller.bindActivity(activity)
        controller.connect(config, launcher)
    }

    /** Back to IDLE with no retry queued, before a restart. */
    fun reset() {
        pendingRetry = null
        setState(State.IDLE)
    }

    /** Starts the Shadowsocks service again on the profile the first start switched to. */
    fun restart(activity: Activity) {
        setState(State.CONNECTING)
        controller.bindActivity(activity)
        Core.startService()
    }

    /** Stops the Shadowsocks service; the state is IDLE at once. */
    fun stop() {
        Core.stopService()
        setState(State.IDLE)
    }
}
