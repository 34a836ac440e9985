/*
 * Restarts VpnStatusService after the device finishes booting or after this app is updated, and
 * ignores every other broadcast action.
 */
package com.valtavo.lib.status

import ads_mobile_sdk.ForegroundServiceStarter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class AutoStartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            return
        }
        val serviceIntent = Intent(context, VpnStatusService::class.java)
        // From API 26 on, the service intent is passed to ForegroundServiceStarter.start, while older releases start the
        // service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundServiceStarter.start(context, serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}
