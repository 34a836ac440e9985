package com.valtavo.lib.feature.vpndiagnostics

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.valtavo.lib.util.Protocol
import com.wg.VpnStatusCallback
import com.wg.WireGuardVpnService
import com.wireguard.android.backend.Tunnel
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback

/**
 * Brings up the "Diagnostics Test" tunnel of a protocol check with the same engines as the
 * dashboard: OpenVPN through the bound OpenVPN API service (startVPN with the inline config, then
 * the profile renamed), Shadowsocks through the in-process engine (a profile made from the config's
 * ss:// URL, only this app routed through it), WireGuard through WireGuardVpnService. The result
 * goes once to resultCallback: (true, null) when the tunnel is up, (false, reason) when it could not
 * be brought up within connectionTimeoutMs. The steps run as VpnConnectionTask, WireGuardStartTask
 * and VpnErrorReportTask on the main thread. cleanup takes the tunnel down again.
 */
class VpnConnectionHelper(@JvmField val context: Context) {

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField var timeoutHandler: Handler? = null
    @JvmField var connectionTimeoutMs: Long = 25_000L
    /** Set once the attempt has an outcome; the watchdogs report a timeout only while it is false. */
    @JvmField var completed = false
    @JvmField var resultCallback: ((Boolean, String?) -> Unit)? = null
    @JvmField var openVpnConfig: String? = null
    @JvmField var openVpnService: IOpenVPNAPIService? = null

    private var protocol: Protocol? = null
    private var openVpnBound = false
    private var openVpnStarting = false
    private var shadowsocksConnection: ShadowsocksConnection? = null
    private var shadowsocksStarted = false
    private var wireGuardStarted = false

    private val openVpnStatusCallback = object : IOpenVPNStatusCallback.Stub() {
        override fun newStatus(uuid: String?, state: String?, message: String?, level: String?) {
            mainHandler.post {
                if (!openVpnStarting || completed) return@post
                when (level) {
                    "LEVEL_CONNECTED" -> {
                        completed = true
                        timeoutHandler?.removeCallbacksAndMessages(null)
                        VpnConnectionTask(this@VpnConnectionHelper, 6).run()
                    }
                    "LEVEL_AUTH_FAILED", "LEVEL_NONETWORK" -> {
                        completed = true
                        cleanupOpenVpn()
                        resultCallback?.invoke(false, message?.takeIf { it.isNotBlank() } ?: state ?: level)
                    }
                }
            }
        }

        override fun timeTick(timeLeft: Long) {}
    }

    private val openVpnConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = IOpenVPNAPIService.Stub.asInterface(binder)
            openVpnService = service
            try {
                service?.registerStatusCallback(openVpnStatusCallback)
                // The API service answers with the system's consent intent while this app may not
                // run a VPN yet; the check cannot ask for it from here.
                if (service?.prepareVPNService() != null) {
                    mainHandler.post(VpnConnectionTask(this@VpnConnectionHelper, 3))
                    return
                }
                openVpnStarting = true
                mainHandler.post(VpnConnectionTask(this@VpnConnectionHelper, 4))
            } catch (e: RemoteException) {
                mainHandler.post(VpnErrorReportTask(this@VpnConnectionHelper, e, 0))
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            openVpnService = null
        }
    }

    private val wireGuardCallback = object : VpnStatusCallback {
        override fun onStateChanged(state: Tunnel.State, message: String) {
            if (state == Tunnel.State.UP) {
                mainHandler.post {
                    if (wireGuardStarted && !completed) {
                        completed = true
                        VpnConnectionTask(this@VpnConnectionHelper, 8).run()
                    }
                }
            }
        }

        override fun onSpeedChanged(tx: String, rx: String) {}

        override fun onTimeLeftChanged(seconds: Int) {}
    }

    private val shadowsocksCallback = object : ShadowsocksConnection.Callback {
        override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
            if (!shadowsocksStarted || completed || profileName != PROFILE_NAME) return
            if (state == BaseService.State.Connected) {
                completed = true
                VpnConnectionTask(this@VpnConnectionHelper, 10).run()
            } else if (state == BaseService.State.Stopped) {
                completed = true
                cleanup()
                resultCallback?.invoke(false, msg ?: "Connection failed")
            }
        }

        override fun onServiceConnected(service: IShadowsocksService) {
            if (shadowsocksStarted) return
            shadowsocksStarted = true
            Core.startService()
        }
    }

    fun connect(protocol: Protocol, config: String, callback: (Boolean, String?) -> Unit) {
        this.protocol = protocol
        completed = false
        resultCallback = callback
        if (VpnService.prepare(context) != null) {
            mainHandler.post(VpnConnectionTask(this, 3))
            return
        }
        when (protocol) {
            Protocol.OPENVPN -> connectOpenVpn(config)
            Protocol.SS -> connectShadowsocks(config)
            Protocol.WG -> connectWireGuard(config)
        }
    }

    private fun connectOpenVpn(config: String) {
        openVpnConfig = config
        val intent = Intent(IOpenVPNAPIService::class.java.name).setPackage(context.packageName)
        openVpnBound = try {
            context.bindService(intent, openVpnConnection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            false
        }
        if (!openVpnBound) {
            cleanupOpenVpn()
            resultCallback?.invoke(false, "Failed to start VPN")
        }
    }

    private fun connectShadowsocks(config: String) {
        val profile = Profile.findAllUrls(config, null).firstOrNull()
        if (profile == null) {
            resultCallback?.invoke(false, "Config is missing")
            return
        }
        profile.name = PROFILE_NAME
        profile.proxyApps = true
        profile.bypass = false
        profile.individual = context.packageName
        try {
            ProfileManager.createProfile(profile)
            Core.switchProfile(profile.id)
        } catch (e: Exception) {
            Log.e(TAG, "connectShadowsocks: profile not created", e)
            resultCallback?.invoke(false, e.message ?: "Failed to start VPN")
            return
        }
        val connection = ShadowsocksConnection()
        shadowsocksConnection = connection
        mainHandler.postDelayed(VpnConnectionTask(this, 7), connectionTimeoutMs)
        connection.connect(context, shadowsocksCallback)
    }

    private fun connectWireGuard(config: String) {
        if (config.isBlank()) {
            mainHandler.post(WireGuardStartTask(this, "Config is missing", 1))
            return
        }
        WireGuardVpnService.registerCallback(wireGuardCallback)
        wireGuardStarted = true
        mainHandler.post(WireGuardStartTask(this, config, 0))
    }

    /** Disconnects the OpenVPN test profile and unbinds the API service. */
    fun cleanupOpenVpn() {
        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler = null
        val service = openVpnService
        if (service != null) {
            try {
                service.unregisterStatusCallback(openVpnStatusCallback)
                if (openVpnStarting) service.disconnect()
            } catch (e: RemoteException) {
                Log.w(TAG, "cleanupOpenVpn: ${e.message}")
            }
        }
        openVpnStarting = false
        openVpnService = null
        if (openVpnBound) {
            openVpnBound = false
            try {
                context.unbindService(openVpnConnection)
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    /** Takes down whatever tunnel this helper brought up and stops its watchdogs. */
    fun cleanup() {
        mainHandler.removeCallbacksAndMessages(null)
        cleanupOpenVpn()
        if (wireGuardStarted) {
            wireGuardStarted = false
            WireGuardVpnService.unregisterCallback(wireGuardCallback)
            VpnConnectionTask(this, 1).run()
        }
        val connection = shadowsocksConnection
        if (connection != null) {
            shadowsocksConnection = null
            if (shadowsocksStarted) Core.stopService()
            shadowsocksStarted = false
            connection.disconnect(context)
        }
    }

    companion object {
        private const val TAG = "VpnDiagnostics"
        const val PROFILE_NAME = "Diagnostics Test"
    }
}
