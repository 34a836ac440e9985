/*
 * Creates emergency-mode Shadowsocks profiles from a config string and tracks the bound service's
 * state for them, reporting changes through stateListener. bindActivity attaches the
 * ShadowsocksConnection to a splash activity, after which the overridden callbacks update service
 * and state. connect then stores the profiles, saves the config and launches vpnLauncher. Only
 * reports for the profile named Emergency mode move the tracked state.
 */
package com.valtavo.lib.troubleshooting

import android.app.Activity
import android.os.RemoteException
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.utils.DirectBoot
import com.valtavo.lib.util.SharedPrefs
import java.lang.ref.WeakReference
import java.sql.SQLException

class EmergencyModeConnectionManager(
    private val activity: Activity
) : ShadowsocksConnection.Callback {

    private val profileName = "Emergency mode"
    private var activityRef: WeakReference<Activity>? = null
    private val connection = ShadowsocksConnection(true)
    @Volatile
    private var service: IShadowsocksService? = null
    @Volatile
    private var state: BaseService.State = BaseService.State.Stopped
    var stateListener: ((BaseService.State) -> Unit)? = null

    /**
     * The listener fires only on real changes, so repeated reports of the same state are silent.
     */
    private fun updateState(newState: BaseService.State) {
        if (state != newState) {
            state = newState
            stateListener?.invoke(newState)
        }
    }

    /**
     * Switching activities first calls connection.disconnect on the old one, and binding the same activity
     * twice returns early; only a weak reference to the activity is kept.
     */
    fun bindActivity(activity: Activity) {
        val previous = activityRef?.get()
        if (previous != null && previous != activity) {
            connection.disconnect(previous)
            activityRef = null
        }
        if (activityRef?.get() == activity) return
        activityRef = WeakReference(activity)
        connection.bandwidthTimeout = 500L
        connection.connect(activity, this)
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        if (profileName == this.profileName) {
            updateState(state)
        }
    }

    override fun trafficUpdated(stats: TrafficStats) {}

    override fun onServiceDisconnected() {
        this.service = null
        updateState(BaseService.State.Stopped)
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        this.service = service
        try {
            // service.getState() is read as an ordinal, and an out-of-range value such as -1 maps
            // to Stopped instead of throwing.
            val newState = BaseService.State.values().getOrNull(service.getState()) ?: BaseService.State.Stopped
            updateState(newState)
        } catch (e: RemoteException) {
            Log.e("EmergencyModeConnMgr", "onServiceConnected: getState failed", e)
        }
    }

    override fun onBinderDied() {
        this.service = null
        // This uses the constructor's activity, not activityRef, to call disconnect and then connect again with
        // this callback.
        connection.disconnect(activity)
        connection.connect(activity, this)
    }

    override fun timeTick(time: Long) {}

    fun connect(config: String, vpnLauncher: ActivityResultLauncher<Void?>) {
        Core.reloadService()
        val pkg = activity.packageName

        // Each profile from the config gets the fixed name and this package; an SQLException is
        // logged and the loop continues with the next profile.
        Profile.Companion.findAllUrls(config, null).forEach { profile ->
            try {
                PrivateDatabase.Companion.profileDao
                DirectBoot.clean()
                profile.name = profileName
                profile.individual = pkg
                profile.proxyApps = true
                profile.bypass = false
                ProfileManager.createProfile(profile)
                Core.switchProfile(profile.id)
            } catch (e: SQLException) {
                Log.e("EmergencyModeConnMgr", "connect: createProfile failed", e)
            }
        }

        try {
            // The config is saved and the launcher started even when no profile was created, and a
            // storage failure is ignored.
            SharedPrefs.putString(activity, "keyActiveServerConfig", config)
        } catch (e: Exception) {
        }

        try {
            vpnLauncher.launch(null)
        } catch (e: Exception) {
            Log.e("EmergencyModeConnMgr", "connect: vpnLauncher.launch failed", e)
        }
    }

    fun isConnected(): Boolean {
        val svc = service
        if (svc != null) {
            try {
                val rawState = svc.getState()
                // With a bound service, connected means the state is the Connected ordinal and the
                // profile name from getProfileName matches the fixed name.
                val profileMatch = svc.getProfileName() == profileName
                val stateMatch = BaseService.State.values().getOrNull(rawState) == BaseService.State.Connected
                return stateMatch && profileMatch
            } catch (e: RemoteException) {
                return state == BaseService.State.Connected
            }
        }
        return state == BaseService.State.Connected
    }

    /** True while the emergency profile is connecting or connected, as last reported. */
    fun isRunning(): Boolean = state == BaseService.State.Connecting || state == BaseService.State.Connected
}
