package com.valtavo.lib.feature.vpndiagnostics

import android.os.Handler
import android.os.Looper

internal class DiagnosticsProgressReporter(
    val mode: DiagnosticsProgressMode,
    val onProgress: (Int, DiagnosticsProgressPhase, Int) -> Unit
) {

    val handler = Handler(Looper.getMainLooper())

    /**
     * Volatile because it is read on the reporting thread and again inside the posted main-thread
     * callback.
     */
    @Volatile
    var progressSlot: Int = 0

    // Identifies the running stabilize animation; its runnable stops once this changes
    var animationToken: Any? = null

    /** The phase reported last; cleared when a check ends before its phases do. */
    @JvmField
    var currentPhase: DiagnosticsProgressPhase? = null

    fun reportPhase(phase: DiagnosticsProgressPhase, fraction: Float) {
        currentPhase = phase
        val absoluteProgress = DiagnosticsProgressCalculator.calculateProgress(
            mode = mode,
            protocolSlot = progressSlot,
            phase = phase,
            fraction = fraction
        )

        // Progress is computed on the caller's thread, but onProgress always runs on the main
        // looper.
        handler.post {
            // The slot is read again here, so a slot change before this runs can pair the new slot
            // with old absolute progress.
            onProgress(absoluteProgress, phase, progressSlot)
        }
    }
}
