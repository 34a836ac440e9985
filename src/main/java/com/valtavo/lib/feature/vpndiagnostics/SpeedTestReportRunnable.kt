/*
 * Delivers a speed-test reading to a SpeedTestCallback, doing nothing once the shared cancelled
 * flag is set. Each reading goes through one callback method. When progress has reached 1.0 and
 * the run was started or finished, the same value is also reported through the paired second
 * method. This happens at most once across runnables sharing completionReported, because the flag
 * is set before that call.
 */
package com.valtavo.lib.feature.vpndiagnostics

import kotlin.jvm.internal.Ref

// mode 0 reports through onUploadSpeed/onDownloadSpeed, any other mode through onJitter/onPing
class SpeedTestReportRunnable(
    val cancelled: Ref.BooleanRef,
    val callback: SpeedTestHelper.SpeedTestCallback,
    val speed: Double,
    val progress: Double,
    val completionReported: Ref.BooleanRef,
    val wasStarted: Boolean,
    val wasFinished: Boolean,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                if (!cancelled.element) {
                    callback.onUploadSpeed(speed)
                    if (progress >= 1.0 && !completionReported.element && (wasStarted || wasFinished)) {
                        completionReported.element = true
                        callback.onDownloadSpeed(speed)
                    }
                }
            }
            else -> {
                if (!cancelled.element) {
                    callback.onJitter(speed)
                    if (progress >= 1.0 && !completionReported.element && (wasStarted || wasFinished)) {
                        completionReported.element = true
                        callback.onPing(speed)
                    }
                }
            }
        }
    }
}
