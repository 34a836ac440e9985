/*
 * Receives the dismiss action of the refresh-timer notification and only removes that
 * notification.
 */
package com.valtavo.lib.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VpnRefreshTimerDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        VpnRefreshTimerNotification.cancel(context)
    }
}
