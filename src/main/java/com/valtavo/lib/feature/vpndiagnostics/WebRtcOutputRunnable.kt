/*
 * Applies messages from the check page to the fragment: kind 0 shows an error and ends the check,
 * and any other kind handles one line of page output.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.view.View
import com.valtavo.lib.R

class WebRtcOutputRunnable(
    val fragment: WebRtcCheckFragment,
    val message: String,
    val kind: Int // 0: show error, otherwise: handle page output
) : Runnable {
  override fun run() {
    when (kind) {
      0 -> { // show error
        if (fragment.isAdded) {
          fragment.checkStarted = false
          fragment.resultPosted = true
          fragment.progress.visibility = View.GONE
          fragment.btnCheck.text = fragment.getString(R.string.test_check_again)
          fragment.updateCheckButton()
          fragment.layoutResults.visibility = View.GONE
          fragment.layoutError.visibility = View.VISIBLE
          fragment.tvError.text = message
        }
      }
      else -> { // handle page output
        if (fragment.isAdded) {
          when {
            message.startsWith("c:") -> {
              // Each prefix branch ignores its message once checkStarted is false, so lines
              // arriving after results or an error are dropped. A line with no known prefix is
              // ignored as well.
              if (!fragment.checkStarted) return
              // The c: prefix is cut off, so the line "c:text" stores "text" for the results scan.
              fragment.candidateLines.add(message.substring(2))
            }
            message.startsWith("e:complete") -> {
              if (!fragment.checkStarted) return
              fragment.postResult("complete")
            }
            message.startsWith("err:") -> {
              if (!fragment.checkStarted) return
              fragment.showError(fragment.getString(R.string.test_error_message, message.substringAfter("err:")))
            }
          }
        }
      }
    }
  }
}
