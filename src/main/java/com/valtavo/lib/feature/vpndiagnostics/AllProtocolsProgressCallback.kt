/*
 * Forwards progress of an all-protocols check to the view, dropping updates when no view is
 * attached or requestId no longer equals presenter.checkId, and rescaling the absolute progress to
 * the protocol's slot before showing it.
 */
package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.util.Protocol

class AllProtocolsProgressCallback(
    val presenter: VpnDiagnosticsPresenterImpl,
    val requestId: Int
) : Function3<Int, DiagnosticsProgressPhase, Int, Unit> {
    override fun invoke(progress: Int, phase: DiagnosticsProgressPhase, protocolIndex: Int) {
        if (presenter.isViewAttached) {
            if (requestId == presenter.checkId) {
                // Index 0 maps to OpenVPN, 1 to SS, and any other index to WG.
                val protocol = when (protocolIndex) {
                    0 -> Protocol.OPENVPN
                    1 -> Protocol.SS
                    else -> Protocol.WG
                }
                val slotProgress = DiagnosticsProgressCalculator.calculateSlotProgress(
                    mode = presenter.progressMode,
                    protocolSlot = protocolIndex,
                    absoluteProgress = progress
                )
                presenter.view.showProgress(slotProgress, phase, protocol)
            }
        }
    }
}
