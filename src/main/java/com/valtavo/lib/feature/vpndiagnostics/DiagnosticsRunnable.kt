package com.valtavo.lib.feature.vpndiagnostics

import android.content.Intent
import android.os.Handler
import android.os.Looper

import app.task.ConnectionDiagnosticRunnable

import com.valtavo.lib.CallbackDispatcher
import com.valtavo.lib.dialog.DiagnosticFailedRetryableDialog
import com.valtavo.lib.dialog.DiagnosticTotalFailureDialog
import com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager
import com.valtavo.lib.troubleshooting.DiagnosticState
import com.valtavo.lib.troubleshooting.DiagnosticStateListener
import com.valtavo.lib.troubleshooting.FailedRetryableListener
import com.valtavo.lib.troubleshooting.TotalFailureListener

/**
 * Steps of the connection check that run on the UI thread, picked by kind: 11 restarts the app
 * with the given intent, 12 shows the dialog of a new state, 13 tells a state listener. Target and
 * argument are cast per kind.
 */
class DiagnosticsRunnable(val kind: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            11 -> {
                val manager = target as ConnectionDiagnosticManager
                val intent = argument as Intent
                val activity = manager.activity
                try {
                    activity.startActivity(intent)
                    activity.finish()
                    // Exits the process right after launching the new activity; any exception from
                    // the launch or finish is swallowed, leaving the current activity as it was.
                    System.exit(0)
                } catch (_: Exception) {}
            }
            12 -> {
                val manager = target as ConnectionDiagnosticManager
                val state = argument as DiagnosticState
                // A manager whose activity is gone ignores late state changes, so a queued update
                // cannot show a dialog after the screen has ended.
                if (!manager.isActivityAlive()) {
                    return
                }
                // Branches on ordinal, so reordering DiagnosticState constants changes which branch
                // each state takes.
                when (state.ordinal) {
                    0 -> manager.dismissProcessingDialog()
                    // The checking dialog is shown half a second later on the main looper rather
                    // than at once.
                    1 -> Handler(Looper.getMainLooper()).postDelayed(ConnectionDiagnosticRunnable(manager, 0), 500L)
                    2 -> manager.dismissProcessingDialog()
                    3 -> {
                        // Any previous dialog is dismissed first so only one diagnostic dialog is
                        // tracked at a time.
                        manager.dismissProcessingDialog()
                        val fm = manager.fragmentManager
                        // With no fragment manager the retryable dialog is skipped; the
                        // total-failure case below instead falls back to the activity's manager.
                        if (fm != null) {
                            try {
                                val dialog = DiagnosticFailedRetryableDialog.newInstance()
                                dialog.listener = FailedRetryableListener(manager)
                                manager.processingDialog = dialog
                                dialog.show(fm, "DiagnosticFailedRetryableDialog")
                            } catch (e: Exception) {
                                manager.processingDialog = null
                            }
                        }
                    }
                    4 -> {
                        manager.dismissProcessingDialog()
                        if (manager.fragmentManager == null) {
                            manager.fragmentManager = manager.activity.supportFragmentManager
                        }
                        try {
                            val dialog = DiagnosticTotalFailureDialog.newInstance()
                            dialog.listener = TotalFailureListener(manager)
                            manager.processingDialog = dialog
                            dialog.show(manager.fragmentManager!!, "DiagnosticTotalFailureDialog")
                        } catch (e: Exception) {
                            manager.processingDialog = null
                        }
                    }
                }
            }
            else -> {
                val manager = target as ConnectionDiagnosticManager
                val listener = argument as DiagnosticStateListener
                if (manager.isActivityAlive()) {
                    listener.onStateChanged()
                }
            }
        }
    }

    // Runs kind 13; the two states are accepted but not stored.
    constructor(
        manager: ConnectionDiagnosticManager,
        dispatcher: CallbackDispatcher,
        state: DiagnosticState,
        otherState: DiagnosticState
    ) : this(13, manager, dispatcher)
}
