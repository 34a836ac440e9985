/*
 * Shows a silent, ongoing foreground notification that offers to connect, and checks every five
 * seconds whether a tunnel network interface is up, stopping itself once one is. Each
 * onStartCommand creates the channel and notification and enters the foreground. It checks
 * interfaces only when the intent carries the check action, then arms an exact alarm whose
 * PendingIntent sends that same action back to onStartCommand. onDestroy rebuilds an identical
 * PendingIntent so AlarmManager can match and cancel the pending alarm, which ends the loop. The
 * channel id and action string are rebuilt on every start from the package name, so the alarm and
 * its cancellation must read the same field values.
 */
package com.valtavo.lib.status

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.valtavo.lib.FocusCompat
import com.valtavo.lib.R
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.feature.splash.SplashActivity
import com.valtavo.lib.feature.vpndiagnostics.VpnPlatformHelper
import java.net.NetworkInterface
import java.util.Collections
import app.refresh.FileNames

class VpnStatusService : Service() {

    /**
     * These are defaults only: onStartCommand replaces both with package-specific values before
     * anything is scheduled.
     */
    private var notificationChannelId = "StatusChannel"
    private var checkVpnStatusAction = "StatusChannel.ACTION_CHECK_VPN_STATUS"

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling needs a PendingIntent equal to the scheduled one, with the same component,
        // the same action string and request code 0; a different action would leave the alarm
        // armed.
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val checkVpnIntent = Intent(this, VpnStatusService::class.java)
        checkVpnIntent.action = checkVpnStatusAction

        val pendingIntent = PendingIntent.getService(
            this,
            0,
            checkVpnIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        alarmManager.cancel(pendingIntent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        notificationChannelId = FileNames.join("StatusChannel", applicationContext.packageName)
        checkVpnStatusAction =
            FileNames.join("StatusChannel", applicationContext.packageName, ".ACTION_CHECK_VPN_STATUS")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the channel must exist before the notification is posted, and
            // creating an existing channel again does not duplicate it.
            FocusCompat.prepareChannel()
            val notificationChannel = FocusCompat.createChannel(notificationChannelId)

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notificationBuilder = NotificationCompat.Builder(
            this, notificationChannelId
        )

        notificationBuilder
            .setContentTitle(
                getString(
                    R.string.protect_description_with_app,
                    getString(R.string.app_name)
                )
            )
            .setContentText(
                getString(
                    R.string.connect_now
                )
            )
            .setOngoing(true)
            .setColorized(true)
            .setSilent(true)
            .setColor(getColor(R.color.primary))
            .setContentIntent(
                PendingIntent.getActivity(
                    applicationContext,
                    1,
                    Intent(applicationContext, SplashActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                )
            )
            .addAction(
                0,
                getString(R.string.connect_now_notification_action),
                PendingIntent.getActivity(
                    applicationContext,
                    1,
                    Intent(applicationContext, NavigationActivity::class.java).apply {
                        action = "action_connect_last_notification"
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                )
            )
            .addAction(
                0,
                getString(R.string.open_now_notification_action),
                PendingIntent.getActivity(
                    applicationContext,
                    // Own request code, so the content intent above is not cancelled
                    2,
                    Intent(applicationContext, SplashActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                )
            )
            .setSmallIcon(R.drawable.ic_notification)

        val notification = notificationBuilder.build()
        // A failure to enter the foreground is only printed, so the interface check and the alarm
        // rescheduling below still run.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                VpnPlatformHelper.startVpnForeground(this, notification)
            } else {
                startForeground(1235, notification)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // After a sticky restart the intent is null, so no interface check runs, but the alarm is
        // still armed again.
        val action = intent?.action

        if (action == checkVpnStatusAction) {
            val upInterfaces = ArrayList<String>()

            try {
                // Names are compared exactly: an up interface called tun0 matches, while tun1 or
                // ppp0 would not.
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (networkInterface in interfaces) {
                    if (networkInterface.isUp) {
                        upInterfaces.add(networkInterface.name)
                    }
                }
            } catch (ignored: Exception) {
            }

            // A VPN interface is up
            if (upInterfaces.contains("tun") || upInterfaces.contains("tun0") || upInterfaces.contains("pptp"))
                // stopSelf is not immediate, so scheduleStatusCheck below still arms the alarm,
                // and the later onDestroy cancels it.
                stopSelf() //end the service
        }

        scheduleStatusCheck()

        return START_STICKY
    }

    private fun scheduleStatusCheck() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val checkVpnIntent = Intent(this, VpnStatusService::class.java)
        checkVpnIntent.action = checkVpnStatusAction

        val pendingIntent = PendingIntent.getService(
            this,
            0,
            checkVpnIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The elapsed-realtime base ignores wall-clock changes. For example, at 120000 ms since
        // boot the next check fires at 125000 ms, and the wakeup, allow-while-idle alarm can fire
        // while the device sleeps.
        val triggerAtMillis = SystemClock.elapsedRealtime() + (5 * 1000) // 5 sec
        try {
            // If the exact alarm is refused, for instance without exact-alarm permission on newer
            // releases, the exception is printed and this start schedules no further check.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
