// Stand-in for shadowsocks-android's core (not served by any registry): the activity-result contract
// that asks for VPN permission if needed and then starts the service. The result is true on failure.
package com.github.shadowsocks.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.activity.result.contract.ActivityResultContract
import com.github.shadowsocks.Core

class StartService : ActivityResultContract<Void?, Boolean>() {
    private var cachedIntent: Intent? = null

    override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? {
        VpnService.prepare(context)?.let { intent ->
            cachedIntent = intent
            return null
        }
        Core.startService()
        return SynchronousResult(false)
    }

    override fun createIntent(context: Context, input: Void?): Intent =
        (cachedIntent ?: VpnService.prepare(context)!!).also { cachedIntent = null }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = if (resultCode == Activity.RESULT_OK) {
        Core.startService()
        false
    } else {
        Log.e("StartService", "Failed to start VpnService: $intent")
        true
    }
}
