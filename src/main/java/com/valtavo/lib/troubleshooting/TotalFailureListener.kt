package com.valtavo.lib.troubleshooting

import com.valtavo.lib.dialog.DiagnosticTotalFailureDialog

/** After a total failure a retry starts the app again from the splash screen. */
class TotalFailureListener(val manager: ConnectionDiagnosticManager) : DiagnosticTotalFailureDialog.Listener {
    override fun onRetry() {
        ConnectionDiagnosticManager.restartSplashDelayed(manager)
    }
}
