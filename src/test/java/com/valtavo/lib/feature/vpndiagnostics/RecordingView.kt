package com.valtavo.lib.feature.vpndiagnostics

import com.valtavo.lib.util.Protocol

/**
 * The diagnostics screen as the presenter sees it, with the progress and the statuses it is told
 * kept in order; every call goes on to the screen itself.
 */
class RecordingView(private val screen: VpnDiagnosticsView) : VpnDiagnosticsView by screen {

    data class Status(
        val protocol: Protocol,
        val status: VpnProtocolChecker.ProtocolCheckStatus,
        val message: String?,
        val details: VpnProtocolChecker.DetailedStatus?
    )

    val progress = ArrayList<Pair<Int, DiagnosticsProgressPhase>>()
    val statuses = ArrayList<Status>()

    override fun showProgress(percent: Int, phase: DiagnosticsProgressPhase, protocol: Protocol) {
        progress += percent to phase
        screen.showProgress(percent, phase, protocol)
    }

    override fun updateProtocolStatus(
        protocol: Protocol,
        status: VpnProtocolChecker.ProtocolCheckStatus,
        error: String?,
        details: VpnProtocolChecker.DetailedStatus?,
        score: Float?
    ) {
        statuses += Status(protocol, status, error, details)
        screen.updateProtocolStatus(protocol, status, error, details, score)
    }

    /** The phases shown, each once, in the order they came. */
    fun phases(): List<DiagnosticsProgressPhase> =
        progress.map { it.second }.fold(ArrayList()) { list, phase -> if (list.lastOrNull() != phase) list += phase; list }

    /** The last final status (OK or FAILED) told, or null. */
    fun finalStatus(): Status? = statuses.lastOrNull {
        it.status == VpnProtocolChecker.ProtocolCheckStatus.OK || it.status == VpnProtocolChecker.ProtocolCheckStatus.FAILED
    }
}
