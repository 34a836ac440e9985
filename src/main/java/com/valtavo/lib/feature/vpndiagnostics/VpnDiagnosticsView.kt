/*
 * Declares how the presenter drives the diagnostics screen: progress by phase and protocol, the
 * selected or auto-picked protocol, check buttons and the check-all state, a website check's
 * progress and result, per-protocol statuses and scores, and restoring or resetting what is shown.
 */
package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.feature.base.BaseView
import com.valtavo.lib.util.Protocol

/** What the diagnostics presenter asks of its screen (VpnDiagnosticsFragment). */
interface VpnDiagnosticsView : BaseView {
    fun showProgress(percent: Int, phase: DiagnosticsProgressPhase, protocol: Protocol)

    fun showSelectedProtocol(protocol: String?)

    fun showAutoSelection(protocolName: String)

    fun setAutoMode(enabled: Boolean)

    fun updateCheckButtons(checking: Boolean, current: Protocol?)

    fun setCheckAllInProgress(inProgress: Boolean)

    fun showWebsiteChecking()

    fun hideWebsiteCheckProgress()

    fun showWebsiteCheckResult(url: String, accessible: Boolean)

    fun hideRecommendation()

    /**
     * Status, message and DetailedStatus have the same types VpnProtocolChecker reports for a
     * check; a score is passed alongside them.
     */
    fun updateProtocolStatus(
        protocol: Protocol,
        status: VpnProtocolChecker.ProtocolCheckStatus,
        error: String?,
        details: VpnProtocolChecker.DetailedStatus?,
        score: Float?
    )

    fun updateScores(finalScores: Map<Protocol, Float>)

    fun restoreFromCache()

    fun reset()
}
