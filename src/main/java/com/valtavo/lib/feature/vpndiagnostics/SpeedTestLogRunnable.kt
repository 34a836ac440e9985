/*
 * Applies a speed test log update to the fragment's views: kind 0 appends a line to the diagnostic
 * log, and any other kind records a server failure and moves to the next server or stops the test.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.view.View
import com.valtavo.lib.R

class SpeedTestLogRunnable(val fragment: SpeedTestFragment, val text: String, val kind: Int) : Runnable {
  override fun run() {
    when (kind) {
      0 -> { // append text to the diagnostic log
        val currentText = fragment.tvDiagnosticLogs.text.toString()
        val header = fragment.getString(R.string.test_diagnostic_logs_header)
        // While the view shows only its header, the first line replaces the header instead of
        // going below it.
        val newText = if (currentText.isNotEmpty() && currentText != header) {
          "$currentText\n$text"
        } else {
          text
        }
        fragment.tvDiagnosticLogs.text = newText
        if (fragment.scrollDiagnosticLogs.visibility == View.VISIBLE) {
          fragment.scrollDiagnosticLogs.post(SpeedTestScrollRunnable(fragment, 0))
        }
      }
      else -> { // report a server error and try the next server
        // serverIndex is shown 1-based. With 3 servers, a failure at index 0 logs 1/3, the index
        // becomes 1 and tryNextServer runs. After index 2 fails, the index becomes 3, equal to the
        // size, so the test stops.
        fragment.appendLog("Error on server ${fragment.serverIndex + 1}/${fragment.servers.size}: $text")
        fragment.serverIndex++
        if (fragment.serverIndex < fragment.servers.size) {
          fragment.appendLog("Trying next server...")
          fragment.tryNextServer()
        } else {
          fragment.appendLog("All servers failed.")
          // Only when no progress was made does the ping field get the error color.
          if (fragment.progress == 0) {
            val na = fragment.getString(R.string.test_res_default)
            if (fragment.tvPing.text == na) {
              fragment.tvPing.text = fragment.getString(R.string.test_res_default)
              fragment.tvPing.setTextColor(fragment.requireContext().getColor(R.color.text_error))
            }
          }
          fragment.stopTest()
        }
      }
    }
  }
}
