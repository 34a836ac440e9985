/*
 * Receives the speed test server list that follows the IP check, and either starts measuring or
 * finishes early. With servers, it creates one SpeedTestHelper and begins trySpeedTestWithServer
 * at index 0. With an empty list or a fetch error, it goes straight to finishWithResult with every
 * measurement null, keeping the IP outcome it was built with.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.util.Log
import com.valtavo.lib.feature.vpndiagnostics.VpnProtocolChecker.DetailedStatus
import com.valtavo.lib.feature.vpndiagnostics.VpnProtocolChecker.ProtocolCheckStatus
import com.valtavo.lib.util.Protocol

/**
 * Callback for running speed test after IP check completes
 */
internal class RunSpeedTestAfterIpCheckCallback(
    private val checker: VpnProtocolChecker,
    private val protocol: Protocol,
    private val ip: String?,
    private val matches: Boolean,
    private val message: String,
    private val expectedIp: String?,
    private val onResult: (ProtocolCheckStatus, String, DetailedStatus?) -> Unit
) : SpeedTestServerFetcher.ServerFetchCallback {

    override fun onServersFetched(servers: List<SpeedTestServerFetcher.SpeedTestServer>) {
        // Report SPEED_PREPARE progress: 100%
        checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.SPEED_PREPARE, 1f)
        // Report PING progress: 0%
        checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.PING, 0f)

        // No servers means no measurements, but the result still carries the IP match and message.
        if (servers.isEmpty()) {
            finishWithResult(checker, protocol, ip, matches, message, expectedIp,
                pingMs = null, jitterMs = null, downloadMbps = null, uploadMbps = null,
                onResult = onResult, downloadError = null, uploadError = null)
            return
        }

        // One helper is created here and passed along through later server attempts.
        val helper = SpeedTestHelper()
        trySpeedTestWithServer(checker, servers, 0, helper, protocol, ip, matches, message, expectedIp, onResult)
    }

    /**
     * The fetch error is reported in downloadError with a prefix, so "timeout" becomes "Server
     * fetch failed: timeout". Unlike the success path, no PING phase is reported here.
     */
    override fun onError(error: String) {
        val errorMsg = "Server fetch failed: $error"
        Log.e("VpnDiagnostics", "runSpeedTestAfterIpCheck: Error fetching speed test servers - $error")
        // Still report SPEED_PREPARE progress on error
        checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.SPEED_PREPARE, 1f)
        finishWithResult(checker, protocol, ip, matches, message, expectedIp,
            pingMs = null, jitterMs = null, downloadMbps = null, uploadMbps = null,
            onResult = onResult, downloadError = errorMsg, uploadError = null)
    }
}
