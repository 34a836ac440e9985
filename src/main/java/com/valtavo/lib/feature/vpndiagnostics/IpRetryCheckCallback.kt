/*
 * Turns the final IP lookup into the overall diagnostic result. onIpResult decides pass or fail
 * from the IP alone, stops the checker's speed test helper, and packs the measurements captured at
 * construction into a DetailedStatus. It then passes status, summary text and details to onResult
 * in one call.
 */
package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.feature.vpndiagnostics.VpnProtocolChecker.DetailedStatus
import com.valtavo.lib.feature.vpndiagnostics.VpnProtocolChecker.ProtocolCheckStatus
import com.valtavo.lib.util.Protocol

/**
 * IP retry check callback
 * Final IP check after speed test completes
 */
internal class IpRetryCheckCallback(
    private val checker: VpnProtocolChecker,
    private val expectedIp: String?,
    protocol: Protocol,
    private val pingMs: Int?,
    private val jitterMs: Int?,
    private val downloadMbps: Double?,
    private val uploadMbps: Double?,
    private val downloadError: String?,
    private val uploadError: String?,
    private val onResult: (ProtocolCheckStatus, String, DetailedStatus?) -> Unit
) : IpCheckerHelper.IpCheckCallback {
    /**
     * Speed figures never change the outcome, so a matching IP yields OK even when both transfers
     * failed.
     */
    override fun onIpResult(ip: String?, error: String?) {
        // Use modular IP validation utility
        val ipOk = error == null && ip != null && checker.ipChecker.validateIpMatch(ip, expectedIp)
        val ipStatus = if (ipOk) "OK" else "FAILED"
        checker.speedTestHelper.stop()

        val status = DetailedStatus(
            connection = "OK", 
            ip = ipStatus, 
            ping = pingMs, 
            stability = jitterMs, 
            download = downloadMbps, 
            upload = uploadMbps, 
            downloadError = downloadError, 
            uploadError = uploadError
        )

        // Each metric is listed only when known, and a null speed falls back to its error text.
        // For example, ping 40, download 12.345 and a null upload with error "timeout" give "Ping:
        // 40ms, Download: 12.35Mbps, Upload failed: timeout".
        val received = buildList {
            pingMs?.let { add("Ping: ${it}ms") }
            downloadMbps?.let { add("Download: ${String.format("%.2f", it)}Mbps") }
                ?: downloadError?.let { add("Download failed: $it") }
            uploadMbps?.let { add("Upload: ${String.format("%.2f", it)}Mbps") }
                ?: uploadError?.let { add("Upload failed: $it") }
        }

        // When nothing was collected, the summary is just the bare OK or failed text with no
        // separator.
        val finalMessage = if (ipOk) {
            "IP check OK (retry)${if (received.isNotEmpty()) " | ${received.joinToString(", ")}" else ""}"
        } else {
            "IP check failed (retry)${if (received.isNotEmpty()) " | ${received.joinToString(", ")}" else ""}"
        }

        val finalResult = if (ipOk) ProtocolCheckStatus.OK else ProtocolCheckStatus.FAILED

        onResult(finalResult, finalMessage, status)
    }
}
