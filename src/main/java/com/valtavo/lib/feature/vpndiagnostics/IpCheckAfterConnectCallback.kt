package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.feature.vpndiagnostics.VpnProtocolChecker.ProtocolCheckStatus
import com.valtavo.lib.util.Protocol

/**
 * IP check callback after VPN connection
 * Checks the IP once the VPN is running and then moves on to the speed test phase
 */
internal class IpCheckAfterConnectCallback(
    private val checker: VpnProtocolChecker,
    private val protocol: Protocol,
    private val expectedIp: String?,
    private val onResult: (ProtocolCheckStatus, String?, VpnProtocolChecker.DetailedStatus?) -> Unit
) : IpCheckerHelper.IpCheckCallback {
    /**
     * Progress is reported before branching, so IP_CHECK reaches 50% even when the lookup returned
     * an error.
     */
    override fun onIpResult(ip: String?, error: String?) {
        // Report IP_CHECK progress: 50%
        checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.IP_CHECK, 0.5f)
        // Treated as a success only when there is no error and an IP came back. An error with a
        // non-null IP still takes the failure path.
        if (error == null && ip != null) {
            // Use modular IP validation utility
            val ipMatches = checker.ipChecker.validateIpMatch(ip, expectedIp)
            val message = if (ipMatches) "Connection successful, IP matches server" else "Connection successful, but IP mismatch"
            // Report IP_CHECK progress: 100%
            checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.IP_CHECK, 1f)
            // Report SPEED_PREPARE progress: 0%
            checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.SPEED_PREPARE, 0f)
            // A mismatch still counts as a connection; ipMatches travels on so later steps can
            // decide the outcome.
            finishIpCheck(checker, protocol, ip, ipMatches, message, expectedIp, onResult)
        } else {
            // Report IP_CHECK progress: 100% (even on failure)
            checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.IP_CHECK, 1f)
            // Report SPEED_PREPARE progress: 0%
            checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.SPEED_PREPARE, 0f)
            // The IP is dropped to null and the match forced to false, so the flow still moves on
            // to the speed phase instead of stopping here.
            finishIpCheck(checker, protocol, null, false, "Initial IP check failed, will retry", expectedIp, onResult)
        }
    }
}
