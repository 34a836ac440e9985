package com.valtavo.lib.troubleshooting

/**
 * State of a connection check. The dialogs are picked by ordinal (DiagnosticsRunnable kind 12),
 * so the order of the constants must stay as it is.
 */
enum class DiagnosticState {
    IDLE,
    PROCESSING,
    SUCCESS,
    FAILED_RETRYABLE,
    TOTAL_FAILURE
}
