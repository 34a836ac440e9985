package com.wg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Disconnect of the WireGuard tunnel, sent by the dashboard and by the Disconnect action of the
 * service's notification: stops WireGuardVpnService, whose onDestroy takes the tunnel down.
 */
class DisconnectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.stopService(Intent(context, WireGuardVpnService::class.java))
    }
}
