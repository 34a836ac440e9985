/*
 * Drives the measurement chain for one speed test server: ping, then download, then upload. Each
 * stage runs as its own worker on the shared helper against serverUrl. Results travel through Ref
 * boxes and done flags shared with whoever built this callback, so each stage reads what earlier
 * stages wrote. A ping failure hands control to trySpeedTestWithServer with the next server index.
 * A download or upload failure ends the chain through finishWithResult, as does upload success,
 * and each of these carries the IP outcome (ip, matches, message) through unchanged.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.util.Log
import com.valtavo.lib.feature.vpndiagnostics.VpnProtocolChecker.DetailedStatus
import com.valtavo.lib.feature.vpndiagnostics.VpnProtocolChecker.ProtocolCheckStatus
import com.valtavo.lib.speedtest.core.config.SpeedtestConfig
import com.valtavo.lib.util.Protocol
import kotlin.jvm.internal.Ref

/**
 * Ping test callback
 * Handles ping completion and starts download speed test
 */
internal class PingTestCallback(
    private val pingMs: Ref.ObjectRef<Int?>,
    private val jitterMs: Ref.ObjectRef<Int?>,
    private val pingDone: Ref.BooleanRef,
    private val checker: VpnProtocolChecker,
    private val downloadDone: Ref.BooleanRef,
    private val protocol: Protocol,
    private val helper: SpeedTestHelper,
    private val serverUrl: String,
    private val downloadSpeed: Ref.ObjectRef<Double?>,
    private val uploadDone: Ref.BooleanRef,
    private val uploadSpeed: Ref.ObjectRef<Double?>,
    private val ip: String?,
    private val matches: Boolean,
    private val message: String,
    private val expectedIp: String?,
    private val onResult: (ProtocolCheckStatus, String, DetailedStatus?) -> Unit,
    private val index: Int,
    private val servers: List<SpeedTestServerFetcher.SpeedTestServer>
) : SpeedTestHelper.SpeedTestCallback {
    /**
     * This object handles only ping, so its transfer callbacks stay empty; download and upload get
     * their own callback objects below.
     */
    override fun onDownloadSpeed(speed: Double) {}
    override fun onDownloadProgress(speed: Double) {}
    /**
     * Ping and jitter are stored before any later stage starts, because finishWithResult reads
     * them back from the shared refs at the end.
     */
    override fun onPing(ping: Int, jitter: Int) {
        pingMs.element = ping
        jitterMs.element = jitter
        pingDone.element = true
        // Report PING progress: 100%
        checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.PING, 1f)
        // Report DOWNLOAD progress: 0%
        checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.DOWNLOAD, 0f)
        // The download starts only while the shared flag is still false, so a ping report arriving
        // after the download finished does not launch another run.
        if (!downloadDone.element) {
            val downloadCallback = object : SpeedTestHelper.SpeedTestCallback {
                override fun onPing(ping: Int, jitter: Int) {}
                override fun onDownloadProgress(speed: Double) {
                    // Maps live speed onto the progress bar with 50 as full scale, capped at 0.92
                    // so that only a finished run reaches 1. A speed of 25 gives 0.5, and a speed
                    // of 80 gives 0.92.
                    val progress = (speed / 50.0).coerceAtMost(0.92)
                    checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.DOWNLOAD, progress.toFloat())
                }

                // Download success is the only path that leads to an upload, and the upload first
                // checks its own shared flag.
                override fun onDownloadSpeed(speed: Double) {
                    downloadSpeed.element = speed
                    downloadDone.element = true
                    // Report DOWNLOAD progress: 100%
                    checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.DOWNLOAD, 1f)
                    // Report UPLOAD progress: 0%
                    checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.UPLOAD, 0f)
                    if (!uploadDone.element) {
                        val uploadCallback = object : SpeedTestHelper.SpeedTestCallback {
                            override fun onDownloadSpeed(speed: Double) {}
                            override fun onDownloadProgress(speed: Double) {}
                            override fun onPing(ping: Int, jitter: Int) {}
                            override fun onUploadSpeed(speed: Double) {
                                uploadSpeed.element = speed
                                uploadDone.element = true
                                // Report UPLOAD progress: 100%
                                checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.UPLOAD, 1f)
                                // On full success, all four measurements come from the shared refs
                                // and no error text is passed.
                                finishWithResult(checker, protocol, ip, matches, message, expectedIp,
                                    pingMs = pingMs.element, jitterMs = jitterMs.element, downloadMbps = downloadSpeed.element,
                                    uploadMbps = uploadSpeed.element, onResult = onResult,
                                    downloadError = null, uploadError = null)
                            }

                            // Uses the same mapping as download but with 25 as full scale: a speed
                            // of 10 gives 0.4, and anything from 23 up is held at 0.92.
                            override fun onUploadProgress(speed: Double) {
                                val progress = (speed / 25.0).coerceAtMost(0.92)
                                checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.UPLOAD, progress.toFloat())
                            }

                            // An upload failure keeps the measured download speed and reports only
                            // the upload as failed.
                            override fun onError(error: String) {
                                Log.e("VpnDiagnostics", "trySpeedTestWithServer: Upload error - $error")
                                uploadDone.element = true
                                finishWithResult(checker, protocol, ip, matches, message, expectedIp,
                                    pingMs = pingMs.element, jitterMs = jitterMs.element, downloadMbps = downloadSpeed.element,
                                    uploadMbps = null, onResult = onResult,
                                    downloadError = null, uploadError = error)
                            }
                        }
                        // A fresh config runs only the upload test ("U"), limited by an
                        // uploadMaxTime of 3 with autoTime off.
                        val config = SpeedtestConfig().clone().apply { setTestOrder("U"); uploadMaxTime = 3; autoTime = false }
                        val testPoint = SpeedTestHelper.createTestPoint(serverUrl)
                        SpeedTestHelper.startWorker(helper, testPoint, config, uploadCallback, measureUpload = true)
                    }
                }

                override fun onUploadSpeed(speed: Double) {}
                override fun onUploadProgress(speed: Double) {}
                // A download failure finishes at once, so no upload is attempted and both speeds
                // are reported as null.
                override fun onError(error: String) {
                    Log.e("VpnDiagnostics", "trySpeedTestWithServer: Download error - $error")
                    downloadDone.element = true
                    finishWithResult(checker, protocol, ip, matches, message, expectedIp,
                        pingMs = pingMs.element, jitterMs = jitterMs.element, downloadMbps = null,
                        uploadMbps = null, onResult = onResult,
                        downloadError = error, uploadError = null)
                }
            }
            // A download-only config ("D") with a downloadMaxTime of 3 and autoTime off; the test
            // point is rebuilt from the same serverUrl the ping used.
            val downloadConfig = SpeedtestConfig().clone().apply { setTestOrder("D"); downloadMaxTime = 3; autoTime = false }
            val downloadTestPoint = SpeedTestHelper.createTestPoint(serverUrl)
            SpeedTestHelper.startWorker(helper, downloadTestPoint, downloadConfig, downloadCallback, measureDownload = true)
        }
    }

    override fun onUploadSpeed(speed: Double) {
    }

    override fun onUploadProgress(speed: Double) {

    }

    /**
     * A ping failure does not finish the check; it moves on to the next entry in servers, passing
     * along the same helper and IP outcome.
     */
    override fun onError(error: String) {
        Log.e("VpnDiagnostics", "trySpeedTestWithServer: Ping error - $error for server=$serverUrl")
        pingDone.element = true
        // Report PING progress: 0% on failure
        checker.progressConfig?.reporter?.reportPhase(DiagnosticsProgressPhase.PING, 0f)
        val nextIndex = index + 1
        trySpeedTestWithServer(checker, servers, nextIndex, helper, protocol, ip, matches, message, expectedIp, onResult)
    }

}
