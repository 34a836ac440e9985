/*
 * Turns a protocol checker's three-argument callbacks into presenter and view updates. The
 * constructor overload chosen sets the mode: mode 0 converts cycle progress into a percentage, and
 * mode 1 converts a status into view changes. Both modes drop the call unless the presenter is
 * attached and its checkId still equals the attemptId captured at construction. That way,
 * callbacks from a superseded check never reach the view. Finished results clear checkInProgress
 * and currentProtocol on the presenter. An OK result is instead handed to the presenter's
 * mainHandler after a 100% progress pulse.
 */
package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.util.Protocol

// Progress and result callbacks of a protocol check.
//
// mode 0: progress callback
// mode 1: result callback
class ProtocolCheckCallback private constructor(
    val mode: Int,
    val presenter: VpnDiagnosticsPresenterImpl,
    val attemptId: Int,
    val protocol: Protocol
) : (Any?, Any?, Any?) -> Unit {

    // mode 0 — onProgress(absoluteProgress, phase, protocolSlot)
    constructor(presenter: VpnDiagnosticsPresenterImpl, attemptId: Int, protocol: Protocol) :
        this(0, presenter, attemptId, protocol)

    // mode 1 — onResult(status, message, details)
    constructor(protocol: Protocol, presenter: VpnDiagnosticsPresenterImpl, attemptId: Int) :
        this(1, presenter, attemptId, protocol)

    /**
     * The arguments arrive untyped, so each branch casts them in a fixed order. If a caller passes
     * another order or type, a ClassCastException is thrown before the presenter check runs.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (mode) {
            0 -> {
                val absoluteProgress = p1 as Int
                val phase = p2 as DiagnosticsProgressPhase
                val protocolSlot = p3 as Int
                if (!presenter.isViewAttached() || presenter.checkId != attemptId) return
                // The percentage depends on the presenter's progressMode as well as on where
                // absoluteProgress falls within protocolSlot's part of the bar.
                val progress = DiagnosticsProgressCalculator.calculateSlotProgress(presenter.progressMode, protocolSlot, absoluteProgress)
                presenter.view
                    .showProgress(progress, phase, protocol)
            }
            else -> {
                val status = p1 as VpnProtocolChecker.ProtocolCheckStatus
                val message = p2 as String?
                val details = p3 as VpnProtocolChecker.DetailedStatus?
                if (!presenter.isViewAttached() || attemptId != presenter.checkId) return
                // Update latest protocol
                if (status == VpnProtocolChecker.ProtocolCheckStatus.CHECKING) {
                    // CHECKING marks this protocol as the one under test and shows its status with
                    // no rating. checkInProgress is left unchanged.
                    presenter.currentProtocol = protocol
                    presenter.updateView()
                    presenter.view.updateProtocolStatus(protocol, status, message, details, null)
                } else {
                    if (status == VpnProtocolChecker.ProtocolCheckStatus.OK) {
                         // Pulse at 100% to indicate protocol completion
                         presenter.view
                             .showProgress(100, DiagnosticsProgressPhase.UPLOAD, protocol)
                        
                         // Nothing on this path clears checkInProgress or currentProtocol. That
                         // work, and the shown result, go to ProtocolResultUpdate along with
                         // this check's attemptId.
                         presenter.mainHandler.postDelayed(
                             ProtocolResultUpdate(presenter, attemptId, protocol, details, status, message),
                             180L
                         )
                    } else if (status != VpnProtocolChecker.ProtocolCheckStatus.FAILED) {
                        // This branch handles statuses other than CHECKING, OK and FAILED. The
                        // details are stored in protocolResults before rating, so the rating sees
                        // this protocol next to earlier ones. Null details give a null rating and
                        // leave the map unchanged.
                        val rating: Float? = if (details != null) {
                            val results = presenter.protocolResults
                            results[protocol] = details
                            // toMap hands the calculator a separate copy instead of the live
                            // presenter map.
                            val finalResults = results.toMap()
                            ProtocolRatingCalculator.calculateRating(protocol, details, finalResults)
                        } else {
                            null
                        }
                        presenter.view
                            .updateProtocolStatus(protocol, status, message, details, rating)
                        // These three steps end the check, and their order lets updateView see the
                        // cleared state.
                        presenter.checkInProgress = false
                        presenter.currentProtocol = null
                        presenter.updateView()
                    } else {
                        presenter.view
                            .updateProtocolStatus(protocol, status, message, details, null)
                        presenter.checkInProgress = false
                        presenter.currentProtocol = null
                        presenter.updateView()

                        // After a failure, the presenter's results refresh is armed through
                        // scheduleResultsRefresh.
                        if (status == VpnProtocolChecker.ProtocolCheckStatus.FAILED) {
                            presenter.scheduleResultsRefresh()
                        }
                    }
                }
            }
        }
    }
}
