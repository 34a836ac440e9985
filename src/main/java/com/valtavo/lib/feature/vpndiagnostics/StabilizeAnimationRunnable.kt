/*
 * Advances the stabilize-tunnel phase one step per run and reports counter / steps as its
 * fraction. It reposts itself on the reporter's main-thread handler until it reaches steps or the
 * reporter's token changes.
 */
package com.valtavo.lib.feature.vpndiagnostics

import kotlin.jvm.internal.Ref

internal class StabilizeAnimationRunnable(
    val reporter: DiagnosticsProgressReporter,
    val token: Any?,
    val counter: Ref.IntRef,
    val steps: Int,
    val delay: Long
) : Runnable {
    override fun run() {
        // A replaced token means a newer animation owns the reporter.
        if (reporter.animationToken !== token) {
            return
        }

        counter.element++
        val fraction = (counter.element.toFloat() / steps).coerceIn(0f, 1f)
        reporter.reportPhase(
            phase = DiagnosticsProgressPhase.STABILIZE_TUNNEL,
            fraction = fraction
        )

        if (counter.element < steps && reporter.animationToken === token) {
            reporter.handler.postDelayed(this, delay)
        }
    }
}
