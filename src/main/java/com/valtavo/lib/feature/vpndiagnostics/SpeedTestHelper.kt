/*
 * Runs network checks against a server and reports the results to a SpeedTestCallback on the main
 * thread. A full test goes through startWorker, which subclasses SpeedtestWorker, keeps only the
 * requested measurements and reports each final value once. testPing instead drives a PingStream
 * on an IO coroutine and works out its own minimum and smoothed jitter. Both paths share the
 * running and cancelled flags, and stop tears down whichever worker or stream is active. Because
 * stop also cancels the helper's job, a testPing launched on the same instance after stop starts
 * inside an already cancelled scope.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.valtavo.lib.speedtest.core.config.SpeedtestConfig
import com.valtavo.lib.speedtest.core.config.TelemetryConfig
import com.valtavo.lib.speedtest.core.log.Logger
import com.valtavo.lib.speedtest.core.ping.PingStream
import com.valtavo.lib.speedtest.core.serverSelector.TestPoint
import com.valtavo.lib.speedtest.core.worker.SpeedtestWorker
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class SpeedTestHelper {
    /**
     * Results of a speed test (both engines). Ping comes as onPing(ping, jitter) in whole ms, which
     * by default is passed on as onPing(ping) and onJitter(jitter) for callers that show them apart.
     */
    interface SpeedTestCallback {
        fun onDownloadSpeed(speed: Double)
        fun onDownloadProgress(progress: Double) {}
        /**
         * The default splits the values into the two Double callbacks, so (42, 7) becomes
         * onPing(42.0) and onJitter(7.0). Overriding this method skips both of them.
         */
        fun onPing(ping: Int, jitter: Int) {
            onPing(ping.toDouble())
            onJitter(jitter.toDouble())
        }
        fun onPing(ping: Double) {}
        fun onJitter(jitter: Double) {}
        fun onProgress(current: Int, total: Int) {}
        fun onUploadSpeed(speed: Double)
        fun onUploadProgress(progress: Double) {}
        fun onError(message: String)
    }

    @JvmField var worker: SpeedtestWorker? = null
    private var pingStream: PingStream? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by stop and reset by startWorker. While true, worker failures are not reported and
     * onPong asks the stream to end.
     */
    var cancelled = false
    @JvmField var running = false
    /**
     * A SupervisorJob keeps one failed testPing from cancelling the scope for later calls, but
     * stop cancels it for good.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    companion object {
        @JvmStatic
        fun createTestPoint(serverUrl: String): TestPoint {
            val cleaned = serverUrl.trim().trimEnd('/')
            val url = URL(cleaned)
            val portStr = if (url.port == -1) "" else ":${url.port}"
            val origin = "${url.protocol}://${url.host}$portStr/"
            return TestPoint(origin)
        }

        @JvmStatic
        fun startWorker(
            helper: SpeedTestHelper,
            testPoint: TestPoint,
            config: SpeedtestConfig,
            callback: SpeedTestCallback,
            measurePing: Boolean = false,
            measureDownload: Boolean = false,
            measureUpload: Boolean = false
        ) {
            // Any earlier worker is aborted before it is replaced.
            helper.worker?.abort()
            helper.worker = null
            helper.cancelled = false
            helper.running = true
            // Whether each requested result has already been delivered
            var pingDone = false
            var downloadDone = false
            var uploadDone = false
            val telemetryConfig = TelemetryConfig()
            helper.worker = object : SpeedtestWorker(testPoint, config, telemetryConfig) {
                override fun onPingJitterUpdate(ping: Double, jitter: Double, progress: Double) {
                    // Partial ping values are ignored; only the update at progress 1.0 is
                    // reported.
                    if (!measurePing || pingDone || progress < 1.0) return
                    pingDone = true
                    helper.mainHandler.post { callback.onPing(ping.toInt(), jitter.toInt()) }
                }

                override fun onDownloadUpdate(speed: Double, progress: Double) {
                    if (!measureDownload || downloadDone) return
                    // Progress is posted on every update, including the last one. Because the
                    // handler queue is FIFO, the final progress always arrives before the speed.
                    helper.mainHandler.post { callback.onDownloadProgress(progress) }
                    if (progress >= 1.0) {
                        downloadDone = true
                        helper.mainHandler.post { callback.onDownloadSpeed(speed) }
                    }
                }

                override fun onUploadUpdate(speed: Double, progress: Double) {
                    if (!measureUpload || uploadDone) return
                    helper.mainHandler.post { callback.onUploadProgress(progress) }
                    if (progress >= 1.0) {
                        uploadDone = true
                        helper.mainHandler.post { callback.onUploadSpeed(speed) }
                    }
                }

                override fun onEnd() {
                    helper.running = false
                }

                // Failures that happen after stop are dropped without a callback.
                override fun onCriticalFailure(err: String) {
                    helper.running = false
                    if (!helper.cancelled) {
                        helper.mainHandler.post { callback.onError(err) }
                    }
                }
            }
        }
    }

    fun testPing(serverUrl: String, path: String, collector: Logger, callback: SpeedTestCallback) {
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.e("VpnDiagnostics", "testPing: failed", exception)
            running = false
            mainHandler.post { callback.onError(exception.toString()) }
        }
        scope.launch(handler) {
            val uiHandler = mainHandler
            var bestPing = Double.MAX_VALUE
            var lastPing = -1.0
            var jitter = 0.0
            var error: String? = null
            val stream = object : PingStream(serverUrl, path, 5, "fail", 2000, 5000, -1, -1, collector) {
                override fun onPong(ns: Long): Boolean {
                    // For example, 12_500_000 ns gives 12.5 ms.
                    val ms = ns / 1_000_000.0

                    // 1. Update Min
                    if (ms < bestPing) {
                        bestPing = ms
                    }

                    // 2. Update Jitter
                    if (lastPing < 0) {
                        jitter = 0.0
                    } else {
                        val delta = abs(ms - lastPing)
                        // Smoothed jitter: reacts faster to larger deviations
                        jitter = if (delta > jitter) {
                            jitter * 0.3 + delta * 0.7
                        } else {
                            jitter * 0.8 + delta * 0.2
                        }
                    }
                    lastPing = ms
                    // Returns false once stop has set cancelled.
                    return !cancelled
                }

                override fun onError(err: String) { error = err }
            }
            pingStream = stream
            try {
                // Bounds the whole ping run to 30 seconds.
                withTimeout(30_000) {
                    // Waits until the stream has created its pinger thread, then until that thread
                    // has finished, suspending between checks so the timeout can end the wait.
                    while (stream.pinger == null) delay(1)
                    while (stream.pinger?.isAlive == true) delay(10)
                }
            } catch (e: TimeoutCancellationException) {
                // On timeout the stream and its pinger are told to stop. An error the stream
                // reported earlier takes priority over the timeout message.
                stream.stopRequested = true
                stream.pinger?.stopRequested = true
                if (error == null) error = "Ping timeout"
            }
            pingStream = null
            running = false
            // An error wins first, then the no-pong case. Otherwise the minimum is truncated, so
            // 12.9 ms is reported as 12.
            if (error != null) uiHandler.post { callback.onError(error.orEmpty()) }
            else if (bestPing == Double.MAX_VALUE) uiHandler.post { callback.onError("No ping received") }
            else uiHandler.post { callback.onPing(bestPing.toInt(), jitter.toInt()) }
        }
    }

    /** LibreSpeed run on the server: ping, download and upload, every result reported. */
    fun runFullTest(serverUrl: String, callback: SpeedTestCallback) {
        // Starts from a copy of the default config so the test order can be changed without
        // touching the default.
        val config = SpeedtestConfig().clone().apply { setTestOrder("P_D_U") }
        try {
            startWorker(this, createTestPoint(serverUrl), config, callback,
                measurePing = true, measureDownload = true, measureUpload = true)
        } catch (e: Exception) {
            // Covers a bad server URL from createTestPoint as well as failures while the worker is
            // being built.
            mainHandler.post { callback.onError(e.message ?: e.toString()) }
        }
    }

    /**
     * Stops whatever is running on this instance.
     */
    fun stop() {
        cancelled = true
        running = false
        worker?.abort()
        worker = null
        pingStream?.apply {
            stopRequested = true
            pinger?.stopRequested = true
        }
        pingStream = null
        // Cancelling the job ends a pending testPing wait with ordinary cancellation. That is not
        // caught as a timeout and does not reach the exception handler, so no callback follows.
        job.cancel()
    }
}
