package com.valtavo.lib.troubleshooting

import com.valtavo.lib.dialog.DiagnosticCheckingDialog

/**
 * The checking dialog is gone (closed by its button or dismissed by the check), so the manager
 * forgets it. A failure dialog that took its place in the meantime is kept.
 */
class ProcessingDialogListener(val manager: ConnectionDiagnosticManager) : DiagnosticCheckingDialog.Listener {
    override fun onDismissed() {
        if (manager.processingDialog is DiagnosticCheckingDialog) {
            manager.processingDialog = null
        }
    }
}
