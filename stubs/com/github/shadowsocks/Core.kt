// Stand-in for shadowsocks-android's core (not served by any registry): the engine's entry point.
// Holds the application, lazily looked-up system services and storage, switches the selected
// profile, creates the engine's notification channels, and starts/stops/reloads the in-process
// engine (BaseService.binder) instead of a real tunnel service.
package com.github.shadowsocks

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

/**
 * The lazy services and storage all read app, so app must be set before any of them is first used;
 * currentProfile is looked up again from DataStore.profileId on every read.
 */
object Core {
    lateinit var app: Application
    lateinit var configureIntent: (Context) -> PendingIntent
    val notification by lazy { app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    val user by lazy { app.getSystemService(Context.USER_SERVICE) as UserManager }
    val packageInfo: PackageInfo by lazy { getPackageInfo(app.packageName) }
    /** Credential-independent storage where the platform has it (API 24+), else the app itself. */
    val deviceStorage: Context by lazy {
        if (Build.VERSION.SDK_INT < 24) app else app.createDeviceProtectedStorageContext()
    }
    val directBootSupported by lazy {
        Build.VERSION.SDK_INT >= 24 && (app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?)
            ?.storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
    }

    val currentProfile: Profile? get() = ProfileManager.getProfile(DataStore.profileId)

    fun switchProfile(id: Long): Profile {
        val result = ProfileManager.getProfile(id) ?: ProfileManager.createProfile()
        DataStore.profileId = result.id
        return result
    }

    fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel names here are the literal channel ids, while the library's Core takes
            // localised names from string resources.
            notification.createNotificationChannels(listOf(
                NotificationChannel("service-vpn", "service_vpn",
                    if (Build.VERSION.SDK_INT >= 28) NotificationManager.IMPORTANCE_MIN
                    else NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-proxy", "service_proxy", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-transproxy", "service_transproxy", NotificationManager.IMPORTANCE_LOW)))
            notification.deleteNotificationChannel("service-nat")
        }
    }

    fun getPackageInfo(packageName: String): PackageInfo = app.packageManager.getPackageInfo(packageName,
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)!!

    fun reloadService() = BaseService.binder.reload()
    fun startService() = BaseService.binder.start(currentProfile)
    fun stopService() = BaseService.binder.stop()
}
