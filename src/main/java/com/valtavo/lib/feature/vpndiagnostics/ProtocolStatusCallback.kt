/*
 * Relays each protocol check status to the checker's resultCallback and, on a final OK or FAILED,
 * schedules the check at index + 1 one second later with the same config, so the protocols are
 * checked one after another.
 */
package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.util.Protocol

internal class ProtocolStatusCallback(
    private val protocol: Protocol,
    private val checker: VpnProtocolChecker,
    private val index: Int,
    private val config: DiagnosticsProgressCheckConfig,
) : Function3<VpnProtocolChecker.ProtocolCheckStatus, String?, VpnProtocolChecker.DetailedStatus?, Unit> {

    override fun invoke(
        status: VpnProtocolChecker.ProtocolCheckStatus,
        message: String?,
        detailedStatus: VpnProtocolChecker.DetailedStatus?,
    ) {
        checker.resultCallback?.invoke(protocol, status, message, detailedStatus)

        // Any other status only reports, and the chain waits for a later final status.
        if (status == VpnProtocolChecker.ProtocolCheckStatus.OK ||
            status == VpnProtocolChecker.ProtocolCheckStatus.FAILED
        ) {
            checker.handler.postDelayed({ checker.checkProtocolAt(index + 1, config) }, 1000)
        }
    }
}
