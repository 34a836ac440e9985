/*
 * Delivers one ping and jitter result, either to a SpeedTestHelper callback (kind 0) or into the
 * fragment's ping and jitter labels and its log.
 */
package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.R

class SpeedTestResultRunnable(
    val target: Any, // Can be SpeedTestCallback or SpeedTestFragment
    val ping: Int,
    val jitter: Int,
    val kind: Int // 0 for callback, otherwise fragment
) : Runnable {
    override fun run() {
        if (kind == 0) {
            (target as SpeedTestHelper.SpeedTestCallback).onProgress(ping, jitter)
        } else {
            val fragment = target as SpeedTestFragment
            fragment.tvPing.text = fragment.getString(R.string.test_res_ping, ping)
            fragment.tvJitter.text = fragment.getString(R.string.test_res_ping, jitter)
            // White replaces the error color that the all-servers-failed path may have put on the
            // ping label.
            fragment.tvPing.setTextColor(fragment.requireContext().getColor(R.color.white))
            fragment.tvJitter.setTextColor(fragment.requireContext().getColor(R.color.white))
            fragment.appendLog("Ping: $ping ms, jitter: $jitter ms")
        }
    }
}
