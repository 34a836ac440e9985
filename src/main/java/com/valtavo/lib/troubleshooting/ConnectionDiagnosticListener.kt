package com.valtavo.lib.troubleshooting

/**
 * Gets the end of a connection check: true when a target answered in time, false when none did
 * or when the check ended without pinging anything.
 */
interface ConnectionDiagnosticListener {
    fun onDiagnosticResult(success: Boolean)
}
