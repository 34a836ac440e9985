/*
 * Handles each protocol's check status during an all-protocols run, ignoring it when no view is
 * attached or requestId is stale. A CHECKING status marks the protocol as current and refreshes
 * the view. Any other status goes to presenter.onProtocolCheckResult along with the shared
 * checkedCount. An OK status first fills the progress bar to 100 and hands over only after 180 ms
 * on presenter.mainHandler.
 */
package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.util.Protocol
import kotlin.jvm.internal.Ref

/**
 * checkedCount is a Ref.IntRef, so each onProtocolCheckResult call from this callback receives the
 * same mutable counter object rather than a copied number.
 */
class AllProtocolsResultCallback(
    val presenter: VpnDiagnosticsPresenterImpl,
    val requestId: Int,
    val checkedCount: Ref.IntRef
) : Function4<Protocol, VpnProtocolChecker.ProtocolCheckStatus, String?, VpnProtocolChecker.DetailedStatus?, Unit> {
    override fun invoke(
        protocol: Protocol,
        status: VpnProtocolChecker.ProtocolCheckStatus,
        message: String?,
        detailed: VpnProtocolChecker.DetailedStatus?
    ) {
        if (presenter.isViewAttached) {
            if (requestId == presenter.checkId) {
                if (status == VpnProtocolChecker.ProtocolCheckStatus.CHECKING) {
                    presenter.currentProtocol = protocol
                    presenter.updateView()
                    presenter.view
                        .updateProtocolStatus(protocol, status, message, detailed, null)
                } else if (status == VpnProtocolChecker.ProtocolCheckStatus.OK) {
                    presenter.view
                        .showProgress(100, DiagnosticsProgressPhase.UPLOAD, protocol)
                    // requestId is passed as expectedCheckId because the attached-view and checkId
                    // tests above are not repeated when this delayed block runs 180 ms later.
                    presenter.mainHandler.postDelayed({
                        presenter.onProtocolCheckResult(
                            expectedCheckId = requestId,
                            protocolEnum = protocol,
                            detailedStatus = detailed,
                            checkStatus = status,
                            completedCount = checkedCount,
                            message = message
                        )
                    }, 180L)
                } else {
                    // Statuses other than CHECKING and OK are handed over at once, without forcing
                    // the bar to 100.
                    presenter.onProtocolCheckResult(
                        expectedCheckId = requestId,
                        protocolEnum = protocol,
                        detailedStatus = detailed,
                        checkStatus = status,
                        completedCount = checkedCount,
                        message = message
                    )
                }
            }
        }
    }
}
