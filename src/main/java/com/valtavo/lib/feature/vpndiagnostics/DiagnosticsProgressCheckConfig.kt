/*
 * Groups a progress reporter with its mode and protocol slot.
 */
package com.valtavo.lib.feature.vpndiagnostics

internal data class DiagnosticsProgressCheckConfig(
    @JvmField val reporter: DiagnosticsProgressReporter,
    val mode: DiagnosticsProgressMode,
    val protocolSlot: Int
)
