package com.valtavo.lib.feature.vpndiagnostics

/** Whether a progress report belongs to a check of one protocol or to the run over all three. */
enum class DiagnosticsProgressMode {
    SINGLE_PROTOCOL,
    ALL_THREE_PROTOCOLS
}
