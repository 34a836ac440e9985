/*
 * Runs the timed and final steps of a WebRTC check: type 0 posts a timeout result, 1 shows a no-IP
 * error, 2 restarts the 22-second timeout, and any other type turns the collected candidate lines
 * into the results screen. Each step reads and writes the fragment's shared state, chiefly
 * checkStarted, candidateLines and lastError, which the button and the page output handler also
 * use. The results step sorts every address found in the candidate lines into public and local
 * sets. It then compares the public set with lastError to pick one of three status displays.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.content.res.ColorStateList
import android.view.View
import com.valtavo.lib.R

class WebRtcCheckRunnable(val fragment: WebRtcCheckFragment, val type: Int) : Runnable {
  // The reason is not kept; this always creates the task that shows the results.
  constructor(fragment: WebRtcCheckFragment, reason: String) : this(fragment, 3)

  override fun run() {
    when (type) {
      0 -> fragment.postResult("timeout")
      1 -> {
        // checkStarted stays true while a check is running, so this only reports when a check is
        // still running and no address has been stored in lastError.
        if (fragment.checkStarted && fragment.lastError == null) {
          val string = fragment.getString(R.string.test_error_with_reason, fragment.getString(R.string.test_error_reason_no_ip))
          fragment.showError(string)
        }
      }
      2 -> { // restart the timeout while the check is running
        // Each call pushes the timeout 22000 ms further out, so it fires only after that long with
        // no restart. The call does nothing once the fragment is detached or the check has ended.
        if (fragment.isAdded && fragment.checkStarted) {
          fragment.timeoutExecutor.removeCallbacks(fragment.timeoutTask)
          fragment.timeoutExecutor.postDelayed(fragment.timeoutTask, 22000)
        }
      }
      else -> { // show the collected results
        if (fragment.isAdded) {
          val totalMessages = fragment.candidateLines.size
          fragment.progress.visibility = View.GONE
          fragment.btnCheck.text = fragment.getString(R.string.test_check_again)
          // Clearing checkStarted first makes later page output and timeouts for this run do
          // nothing.
          fragment.checkStarted = false
          fragment.updateCheckButton()
          val allIps = mutableSetOf<String>()
          val localIps = mutableSetOf<String>()
          // Copies candidateLines under its lock so that the scan works on a fixed snapshot.
          val localMessages = synchronized(fragment.candidateLines) { ArrayList(fragment.candidateLines) }
          for (line in localMessages) {
            val ipsOnLine = mutableListOf<String>()
            val matcher = fragment.ipPattern.matcher(line)
            while (matcher.find()) {
              ipsOnLine.add(matcher.group())
            }
            // distinct() stops an address repeated on one line from being handled twice; repeats
            // across lines are merged by the sets.
            for (ip in ipsOnLine.distinct()) {
              // Anything that is not a public IPv4 address counts as local
              var isLocal = true
              if (ip.contains('.')) {
                val parts = ip.split('.').mapNotNull { it.toIntOrNull() }
                if (parts.size == 4) {
                  val (a, b, _, _) = parts
                  isLocal = when (a) {
                    10 -> true
                    172 -> b in 16..31
                    192 -> b == 168
                    127 -> true
                    169 -> b == 254
                    0 -> true
                    else -> false
                  }
                }
              }
              if (isLocal) localIps.add(ip) else allIps.add(ip)
            }
          }
          // lastError is trimmed and lowercased, matching the lowercase applied to each public
          // address in the comparison.
          val realIp = fragment.lastError?.trim()?.lowercase()
          var vpnOk: Boolean? = null
          val leaks = mutableSetOf<String>()
          if (realIp != null && allIps.isNotEmpty()) {
            leaks.addAll(allIps.filter { it.lowercase() != realIp })
            vpnOk = leaks.isNotEmpty()
          }

          fragment.layoutError.visibility = View.GONE
          fragment.layoutResults.visibility = View.VISIBLE
          fragment.ivStatus.visibility = View.VISIBLE

          fragment.tvPublicIps.text = if (allIps.isEmpty()) fragment.getString(R.string.test_vpn_no_ip_detected) else allIps.joinToString("\n")
          fragment.tvLocalIps.text = if (localIps.isEmpty()) {
            fragment.getString(R.string.test_local_none)
          } else localIps.joinToString("\n")

          val context = fragment.requireContext()
          if (vpnOk == true) {
            val leakStr = leaks.joinToString(", ")
            fragment.ivStatus.imageTintList = ColorStateList.valueOf(context.getColor(R.color.status_success))
            fragment.ivStatus.setImageResource(R.drawable.style_bg_connected)
            fragment.tvStatus.text = fragment.getString(R.string.test_check_success)
            fragment.tvStatus.setTextColor(context.getColor(R.color.status_success))
            fragment.tvStatusDesc.text = fragment.getString(R.string.test_local_leak_detected, leakStr)
          } else if (vpnOk == false) {
            fragment.ivStatus.imageTintList = ColorStateList.valueOf(context.getColor(R.color.status_danger))
            fragment.ivStatus.setImageResource(R.drawable.style_bg_disconnected)
            fragment.tvStatus.text = fragment.getString(R.string.test_no_ip_direct)
            fragment.tvStatus.setTextColor(context.getColor(R.color.status_danger))
            fragment.tvStatusDesc.text = fragment.getString(R.string.test_vpn_not_protected)
          } else {
            fragment.ivStatus.imageTintList = ColorStateList.valueOf(context.getColor(R.color.status_connecting))
            fragment.ivStatus.setImageResource(R.drawable.style_bg_connected)
            fragment.tvStatus.text = fragment.getString(R.string.test_check_fail)
            fragment.tvStatus.setTextColor(context.getColor(R.color.status_error))
            fragment.tvStatusDesc.text = fragment.getString(R.string.test_local_unknown)
          }
        }
      }
    }
  }
}
