/*
 * Runs one step of a connection diagnostic, chosen by action: 0 shows the checking dialog, 1 runs
 * the connection check, and any other value dismisses the processing dialog while the activity is
 * alive. Action 0 is posted with a 500 ms delay, so it first re-checks that the manager is still
 * in PROCESSING. Every step works on state held by the manager: the cached fragmentManager, the
 * processingDialog and the isChecking flag.
 */
package app.task

import android.util.Log

import com.valtavo.lib.dialog.DiagnosticCheckingDialog
import com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager
import com.valtavo.lib.troubleshooting.DiagnosticState
import com.valtavo.lib.troubleshooting.ProcessingDialogListener

class ConnectionDiagnosticRunnable(val manager: ConnectionDiagnosticManager, val action: Int) : Runnable {
    override fun run() {
        when (action) {
            // Action 0 shows a dialog only when none with this tag is already added, so posting it
            // twice does not stack two checking dialogs.
            0 -> {
                // The check may have ended within the half second; its result stands alone.
                if (manager.state != DiagnosticState.PROCESSING) return
                val activity = manager.activity
                activity.isFinishing()
                // The fragment manager is fetched from the activity once and cached on the
                // manager, where TaskRunnable's dialog steps reuse it.
                if (manager.fragmentManager == null) {
                    manager.fragmentManager = activity.getSupportFragmentManager()
                }
                val fragment = manager.fragmentManager?.findFragmentByTag("DiagnosticCheckingDialog")
                if (fragment == null || !fragment.isAdded) {
                    try {
                        val fm = manager.fragmentManager!!
                        fm.isStateSaved
                        fm.getFragments().size
                        val dialog = DiagnosticCheckingDialog().apply {
                            listener = ProcessingDialogListener(manager)
                        }
                        manager.processingDialog = dialog
                        // showNow attaches the dialog synchronously. Once state is saved, show is
                        // used instead, and an exception from either call is caught by the outer
                        // handler.
                        if (!fm.isStateSaved) {
                            manager.processingDialog?.showNow(fm, "DiagnosticCheckingDialog")
                        } else {
                            manager.processingDialog?.show(fm, "DiagnosticCheckingDialog")
                        }
                        try {
                            // This flushes the queued show so that the tag lookup that follows can
                            // find the dialog. A failure here is only logged and leaves
                            // processingDialog set.
                            fm.executePendingTransactions()
                        } catch (e: Exception) {
                            Log.e("ConnectionDiagnosticManager", "showProcessingDialog: executePendingTransactions failed", e)
                        }
                        val dialogFragment = fm.findFragmentByTag("DiagnosticCheckingDialog")
                        dialogFragment?.isAdded
                        dialogFragment?.isVisible
                    } catch (e: Exception) {
                        Log.e("ConnectionDiagnosticManager", "showProcessingDialog: failed to show dialog", e)
                        // Clears processingDialog so dismissal later does not act on a dialog that
                        // was never shown.
                        manager.processingDialog = null
                    }
                }
            }
            1 -> {
                // The flag object is read before the check runs, so the finally block resets the
                // same object whatever runConnectionCheck does to the manager.
                val isScanning = manager.isChecking
                try {
                    manager.runConnectionCheck()
                } finally {
                    // The running flag is reset even if runConnectionCheck throws, so a new diagnostic
                    // can start.
                    isScanning.set(false)
                }
            }
            else -> {
                // Dismissal is skipped once the activity is gone, so no fragment transaction runs
                // against it.
                if (manager.isActivityAlive()) {
                    manager.dismissProcessingDialog()
                }
            }
        }
    }
}
