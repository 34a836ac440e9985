package com.valtavo.lib.feature.vpndiagnostics

/**
 * Steps of one protocol check, in the order they run. The order matters: the phase weights of
 * DiagnosticsProgressCalculator and the labels of VpnDiagnosticsFragment.getPhaseLabel are indexed
 * by ordinal.
 */
enum class DiagnosticsProgressPhase {
    LOAD_CONFIG,
    VPN_CONNECT,
    STABILIZE_TUNNEL,
    IP_CHECK,
    SPEED_PREPARE,
    PING,
    DOWNLOAD,
    UPLOAD
}
