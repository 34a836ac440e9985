/*
 * Handles clicks on the speed test and WebRTC check screens, with kind choosing the action: 0
 * starts or cancels a speed test, 1 and 2 expand or collapse the speed test logs, and any other
 * value starts a WebRTC check. Each branch casts fragment to the screen type it expects, so kind
 * and fragment must match. A speed test start resets the fragment's state and views, then passes a
 * SpeedTestStartTask to the server fetch. A WebRTC start resets the check state, queues a delayed
 * fallback and passes a WebRtcStartTestTask to the IP checker.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.view.View
import com.valtavo.lib.App
import com.valtavo.lib.R
import com.valtavo.lib.feature.base.BaseFragment

class ButtonClickListener(val fragment: BaseFragment, val kind: Int) : View.OnClickListener {
  override fun onClick(v: View) {
    when (kind) {
      0 -> { // SpeedTest startButtonListener
        val httpSpeedFragment = fragment as SpeedTestFragment
        // The same button toggles: while a test runs its label reads cancel, and a click goes to
        // stopTest instead.
        if (!httpSpeedFragment.isRunning) {
          if (httpSpeedFragment.isRunning) {
            httpSpeedFragment.appendLog("Test already running")
          } else {
            // Librespeed needs a base URL; without one the test does not start and isRunning stays
            // false.
            if (httpSpeedFragment.isLibreSelected) {
              if (httpSpeedFragment.libreBaseUrl.isNullOrEmpty()) {
                httpSpeedFragment.showMessage(httpSpeedFragment.requireActivity(), R.string.test_error_missing_server_url)
                return
              }
            }
            // isRunning is set before the asynchronous server fetch, so a second click during the
            // fetch cancels rather than starting another test.
            httpSpeedFragment.isRunning = true
            httpSpeedFragment.btnStartTest.text = httpSpeedFragment.getString(R.string.test_cancel)
            httpSpeedFragment.btnStartTest.isEnabled = true
            httpSpeedFragment.speedometerView.speed = 0.0
            httpSpeedFragment.speedometerView.sweepAngle = 0f
            httpSpeedFragment.speedometerView.invalidate()
            httpSpeedFragment.tvPing.text = httpSpeedFragment.getString(R.string.test_res_default)
            httpSpeedFragment.tvJitter.text = httpSpeedFragment.getString(R.string.test_res_default)
            httpSpeedFragment.tvDownloadSpeed.text = httpSpeedFragment.getString(R.string.test_res_default)
            httpSpeedFragment.tvUploadSpeed.text = httpSpeedFragment.getString(R.string.test_res_default)
            // Clears the progress counter that the all-servers-failed path checks before it colors
            // the ping field.
            httpSpeedFragment.progress = 0
            val provider = if (httpSpeedFragment.isLibreSelected) "Librespeed" else "Ookla"
            httpSpeedFragment.appendLog("Starting speed test ($provider)...")
            var libreUrl: String? = null
            if (httpSpeedFragment.isLibreSelected) {
              libreUrl = httpSpeedFragment.libreBaseUrl
              httpSpeedFragment.appendLog("Librespeed base: $libreUrl")
            } else {
              httpSpeedFragment.appendLog("Using public speedtest.net server list")
            }
            // serverIndex restarts at 0 because the error path in SpeedTestLogRunnable steps
            // forward through the server list from here.
            httpSpeedFragment.serverIndex = 0
            val fetchServersTask = httpSpeedFragment.fetchServersTask
            val startTestTask = SpeedTestStartTask(httpSpeedFragment)
            // A null libreUrl selects the public server list, since libreUrl is set only when
            // Librespeed is chosen.
            fetchServersTask.fetchServers(libreUrl, startTestTask)
          }
        } else {
          httpSpeedFragment.stopTest()
        }
      }
      1 -> { // SpeedTest showLogsListener
        (fragment as SpeedTestFragment).setLogsExpanded(true)
      }
      2 -> { // SpeedTest hideLogsListener
        (fragment as SpeedTestFragment).setLogsExpanded(false)
      }
      else -> { // WebRtcCheck
        val webRtcCheckFragment = fragment as WebRtcCheckFragment
        if (!App.isConnected) {
          webRtcCheckFragment.showMessage(webRtcCheckFragment.requireActivity(), R.string.drawer_msg_not_supported)
        } else if (!webRtcCheckFragment.checkStarted) {
          val fallbackTask = webRtcCheckFragment.fallbackTask
          val outputExecutor = webRtcCheckFragment.timeoutExecutor
          if (!App.isConnected) {
            webRtcCheckFragment.showMessage(webRtcCheckFragment.requireActivity(), R.string.drawer_msg_not_supported)
            webRtcCheckFragment.updateCheckButton()
          } else {
            // checkStarted set to true marks a check as running, which the result and output
            // tasks rely on.
            webRtcCheckFragment.checkStarted = true
            webRtcCheckFragment.resultPosted = false
            webRtcCheckFragment.candidateLines.clear()
            webRtcCheckFragment.lastError = null
            webRtcCheckFragment.webView.stopLoading()
            webRtcCheckFragment.webView.loadUrl("about:blank")
            // Pending final, fallback and timeout tasks from an earlier run are removed so they
            // cannot fire into this run.
            outputExecutor.removeCallbacks(webRtcCheckFragment.finalTask)
            webRtcCheckFragment.layoutResults.visibility = View.GONE
            webRtcCheckFragment.layoutError.visibility = View.GONE
            webRtcCheckFragment.ivStatus.visibility = View.GONE
            webRtcCheckFragment.progress.visibility = View.VISIBLE
            webRtcCheckFragment.btnCheck.isEnabled = false
            webRtcCheckFragment.btnCheck.text = webRtcCheckFragment.getString(R.string.test_checking)
            outputExecutor.removeCallbacks(fallbackTask)
            outputExecutor.removeCallbacks(webRtcCheckFragment.timeoutTask)
            // The fallback is queued 25000 ms ahead on the same handler that holds the timeout
            // task.
            outputExecutor.postDelayed(fallbackTask, 25000)
            webRtcCheckFragment.ipChecker.check(WebRtcStartTestTask(webRtcCheckFragment))
          }
        }
      }
    }
  }
}
