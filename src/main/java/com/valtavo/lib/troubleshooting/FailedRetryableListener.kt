package com.valtavo.lib.troubleshooting

import com.valtavo.lib.dialog.DiagnosticFailedRetryableDialog

/**
 * Runs the check once more after a first failure. retryPending makes a second failure a total
 * failure (ConnectionDiagnosticManager.evaluateResults).
 */
class FailedRetryableListener(val manager: ConnectionDiagnosticManager) : DiagnosticFailedRetryableDialog.Listener {
    override fun onRetry() {
        manager.retryPending = true
        manager.runConnectionCheck()
    }
}
