/*
 * Applies the final upload speed to a SpeedTestFragment. A reading at or below 0.01 Mbps counts as
 * failed and moves on to the next server or stops the test. Otherwise the speed is shown and
 * logged with the server name, a scroll is scheduled 2 s later, and the test stops.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.os.Handler
import android.os.Looper

class UploadResultRunnable(
    val speed: Double,
    val fragment: SpeedTestFragment,
    val testServerName: String?
) : Runnable {
    override fun run() {
        if (speed <= 0.01) {
            fragment.appendLog("Upload failed: speed too low (${speed} Mbps)")
            fragment.serverIndex++
            if (fragment.serverIndex < fragment.servers.size) {
                fragment.appendLog("Trying next server...")
                fragment.tryNextServer()
            } else {
                fragment.appendLog("All servers failed.")
                fragment.stopTest()
            }
        } else {
            fragment.tvUploadSpeed.text = fragment.formatSpeed(speed)
            fragment.speedometerView.setSpeed(speed)
            fragment.appendLog("Upload finished: ${fragment.formatSpeed(speed)} Mbps")
            // serverIndex is bounds-checked, so an out-of-range index falls back to
            // testServerName, which may itself be null.
            val currentServer = if (fragment.serverIndex < fragment.servers.size) fragment.servers[fragment.serverIndex] else null
            val displayName = currentServer?.name ?: testServerName
            fragment.appendLog("Completed on server: $displayName")
            Handler(Looper.getMainLooper()).postDelayed(SpeedTestScrollRunnable(fragment, 1), 2000L)
            fragment.stopTest()
        }
    }
}
