/*
 * Runs one UI action on the speed test screen: kind 0 scrolls the diagnostic log to its end, and
 * any other kind zeroes the speedometer and redraws it.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.view.View

class SpeedTestScrollRunnable(val fragment: SpeedTestFragment, val kind: Int) : Runnable {
  override fun run() {
    when (kind) {
      0 -> { // scroll the logs to the bottom
        fragment.scrollDiagnosticLogs.fullScroll(View.FOCUS_DOWN)
      }
      else -> { // reset the speedometer
        fragment.speedometerView.speed = 0.0
        fragment.speedometerView.sweepAngle = 0f
        fragment.speedometerView.invalidate()
      }
    }
  }
}
