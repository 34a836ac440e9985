/*
 * Posts and removes the refresh-timer notification and reads whether disconnect notifications are
 * on. show creates the channel on Android O and later, then posts one notification with a content
 * tap and two actions. One action opens NavigationActivity with a refresh action. The other
 * broadcasts to VpnRefreshTimerDismissReceiver, which calls cancel. All of them share one fixed
 * notification id, so each show replaces the previous notification and cancel removes it.
 */
package com.valtavo.lib.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.valtavo.lib.Preferences
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.feature.naviagation.NavigationActivity

object VpnRefreshTimerNotification {

    private const val REFRESH_TIMER_NOTIFICATION_ID = 116
    /**
     * The two activity PendingIntents use different request codes and actions. Because of this,
     * FLAG_CANCEL_CURRENT on one never invalidates the other.
     */
    private const val REFRESH_TIMER_REQ = 2
    private const val REFRESH_TIMER_CONTENT_REQ = 1

    @JvmStatic
    @SuppressLint("MissingPermission")
    fun show(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every show; creating a channel that already exists does not fail.
            val channel = NotificationChannel("temp_chanel", "temp_chanel", NotificationManager.IMPORTANCE_DEFAULT)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }

        val contentIntent = Intent(context, NavigationActivity::class.java).apply {
            action = "action_refresh_timer_notification"
        }
        val contentPending = PendingIntent.getActivity(
            context,
            REFRESH_TIMER_CONTENT_REQ,
            contentIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val refreshIntent = Intent(context, NavigationActivity::class.java).apply {
            action = "action_refresh_timer"
        }
        val refreshPending = PendingIntent.getActivity(
            context,
            REFRESH_TIMER_REQ,
            refreshIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Request code 0 with a receiver target keeps this broadcast intent apart from the two
        // activity intents.
        val dismissPending = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, VpnRefreshTimerDismissReceiver::class.java),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, "temp_chanel")
            .setSmallIcon(2131231085)
            .setContentTitle(context.getString(2132017925))
            .setContentText(context.getString(2132017924))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(contentPending)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true)
            .addAction(
                2131231028,
                context.getString(2132018159),
                refreshPending
            )
            .addAction(
                2131231034,
                context.getString(2132017809),
                dismissPending
            )

        NotificationManagerCompat.from(context).notify(REFRESH_TIMER_NOTIFICATION_ID, builder.build())
    }

    @JvmStatic
    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(REFRESH_TIMER_NOTIFICATION_ID)
    }

    @JvmStatic
    fun isDisconnectNotifyEnabled(context: Context): Boolean {
        // Mode 1 in Preferences always disables the notification whatever the setting. Otherwise
        // the stored key_disconnect_notify flag decides, and it defaults to true when it was never
        // saved.
        if (Preferences(context).mode == 1) return false
        return SettingPreferences(context, Gson()).prefs.getBoolean("key_disconnect_notify", true)
    }
}
