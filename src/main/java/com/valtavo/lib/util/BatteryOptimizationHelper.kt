package com.valtavo.lib.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Asks the system to exempt the app from battery optimization (settings screen). */
class BatteryOptimizationHelper {
    companion object {
        fun requestIgnoreBatteryOptimizations(activity: Activity) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:" + activity.packageName)
            activity.startActivity(intent)
        }
    }
}
