package com.valtavo.lib.feature.vpndiagnostics

import android.location.LocationManager
import android.os.SystemClock
import android.util.Log
import com.valtavo.lib.R
import kotlin.random.Random

class GpsMockTickRunnable(
    private val fragment: GpsMockFragment,
    private val locationManager: LocationManager
) : Runnable {
    override fun run() {
        // A detached fragment ends the loop because nothing reposts this runnable.
        if (!fragment.isAdded) return
        val now = SystemClock.elapsedRealtime()
        if (now >= fragment.endTime) {
            fragment.stopMocking(R.string.gps_mock_status_stopped)
            return
        }
        var lat = fragment.mockLatitude
        var lng = fragment.mockLongitude
        // Whole seconds left, with the remainder dropped; 2500 ms left shows as 2.
        val remainingSec = ((fragment.endTime - now) / 1000L).toInt().coerceAtLeast(0)

        // Realistic mode jitters the position slightly and varies accuracy and satellite counts
        val (accuracyM, satellites, visibleSats) = if (fragment.checkboxRealistic.isChecked) {
            // Offsets fall within ±1e-5 degrees on each axis, about a metre of latitude.
            lat += (Random.nextDouble() - 0.5) * 2e-5
            lng += (Random.nextDouble() - 0.5) * 2e-5
            // Realistic accuracy ranges from 3 to 9 m, 6 to 13 satellites are used, and the
            // visible count is never lower than the used count.
            val acc = 3f + Random.nextFloat() * 6f
            val sats = 6 + Random.nextInt(8)
            val vis = sats + Random.nextInt(6)
            Triple(acc, sats, vis)
        } else {
            Triple(4f, 8, 12)
        }

        try {
            // The list is copied so that stopMocking clearing it mid-loop does not disturb the
            // iteration.
            fragment.mockProviders.toList().forEach { provider ->
                locationManager.setTestProviderLocation(
                    provider,
                    GpsMockFragment.createMockLocation(provider, lat, lng, accuracyM, satellites, visibleSats)
                )
            }
        } catch (e: SecurityException) {
            Log.e("GpsMockFragment", "setTestProviderLocation", e)
            fragment.tvStatus.text = fragment.getString(R.string.gps_error_mock_not_allowed)
            fragment.stopMocking(null)
            fragment.showDialog(fragment.requireActivity(), R.string.gps_error_mock_not_allowed)
            return
        } catch (e: Exception) {
            Log.e("GpsMockFragment", "setTestProviderLocation", e)
            fragment.tvStatus.text = fragment.getString(R.string.gps_error_mock_provider)
            fragment.stopMocking(null)
            return
        }

        val locStr = fragment.getString(R.string.gps_current_format, lat, lng)
        fragment.tvStatus.text = fragment.getString(R.string.gps_mock_running_title, locStr, remainingSec)
        // Reposting itself gives one update per second until the deadline or a stop removes the
        // callback.
        fragment.handler.postDelayed(this, 1000L)
    }
}
