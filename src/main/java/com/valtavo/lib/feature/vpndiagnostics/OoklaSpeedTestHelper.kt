/*
 * Measures latency, jitter, download and upload throughput over HTTP against one server base URL,
 * and reports each result through SpeedTestHelper.SpeedTestCallback on the main looper.
 * runFullTest launches one coroutine that runs the ping, download and upload phases in order, and
 * any exception other than cancellation ends the run with onError. The download and upload phases
 * follow the same pattern. Worker coroutines on Dispatchers.IO add bytes to an AtomicLong, while
 * the calling coroutine posts a rate every 100 ms. After the fixed duration it raises an
 * AtomicBoolean, joins the workers and posts the final rate. The stored job lets stop() or a later
 * runFullTest cancel the current run.
 */
package com.valtavo.lib.feature.vpndiagnostics

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.random.Random
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP speed test: parallel download of randomNxN.jpg images and parallel POSTs to upload.php.
 * Workers use [Dispatchers.IO]; callbacks are posted to the main thread.
 */
class OoklaSpeedTestHelper {

    /**
     * Every callback goes through this handler, so listeners run on the main thread even though
     * the measuring code runs on IO threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One client is shared by every phase, so connections can be pooled between requests; the long
     * read and write timeouts keep a slow large-image transfer or upload from failing before its
     * phase ends.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Holds only the most recent runFullTest coroutine, which stop() and the next runFullTest
     * cancel.
     */
    private var job: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    /** Normalized base URL for image/upload: trimmed, with exactly one trailing slash */
    private fun normalizeBaseUrl(serverUrl: String): String {
        val url = serverUrl.trim().trimEnd('/')
        return "$url/"
    }

    /**
     * Streams one GET into a 10 KB buffer and adds each chunk to the shared counter as it arrives,
     * so the progress loop sees partial transfers; a non-2xx status throws before anything is
     * counted, and a null body counts nothing.
     */
    private fun downloadFile(fileUrl: String, byteCount: AtomicLong, stop: AtomicBoolean) {
        val req = Request.Builder().url(fileUrl).get().build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: return
            body.byteStream().use { input ->
                val bufferSize = 10240
                val buf = ByteArray(bufferSize)
                // The stop flag is checked before every read, so once the phase raises it this
                // loop ends after at most one more read, even partway through a large image; a
                // read of -1 at the end of the stream also ends it.
                while (!stop.get()) {
                    val read = input.read(buf)
                    if (read <= 0) break
                    byteCount.addAndGet(read.toLong())
                }
            }
        }
    }

    /** Fetches the URL and reads the whole body (used for ping samples) */
    private fun fetchUrl(fileUrl: String) {
        val req = Request.Builder().url(fileUrl).get().build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $fileUrl")
            // The body is read in full so a timed sample covers the whole transfer and not just
            // the headers.
            resp.body?.bytes()
        }
    }

    /**
     * Returns the first `randomNxN.jpg` URL on the server that answers successfully.
     */
    private fun pingUrl(baseUrl: String): String {
        // Sizes are tried smallest first, so the chosen ping URL is the smallest image the server
        // serves successfully; failed statuses and exceptions both move on to the next size, and
        // the IOException comes only after all ten sizes fail.
        for (s in imageSizes) {
            val testUrl = "${baseUrl}random${s}x${s}.jpg"
            try {
                val req = Request.Builder().url(testUrl).get().build()
                httpClient.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        resp.body?.bytes()
                        return testUrl
                    }
                }
            } catch (e: Exception) {
                continue
            }
        }
        throw IOException("No working randomNxN.jpg for ping on this server (tried $imageSizes)")
    }

    /**
     * Ping phase: one warm-up request, then 5 timed samples. Reports the latest sample and jitter.
     */
    suspend fun pingPhaseHttp(serverUrl: String, callback: SpeedTestHelper.SpeedTestCallback) {
        val baseUrl = normalizeBaseUrl(serverUrl)
        val pingTestUrl = withContext(Dispatchers.IO) { pingUrl(baseUrl) }
        // This untimed fetch is the warm-up request, so its connection setup is left out of the
        // timed samples.
        withContext(Dispatchers.IO) { fetchUrl(pingTestUrl) }

        val pings = mutableListOf<Long>()
        val numSamples = 5
        repeat(numSamples) {
            // Checked between samples so a cancelled run stops before it issues another request.
            currentCoroutineContext().ensureActive()
            val start = System.nanoTime()
            withContext(Dispatchers.IO) { fetchUrl(pingTestUrl) }
            val end = System.nanoTime()
            val durationMs = (end - start) / 1_000_000
            // Durations are whole milliseconds, and anything under 1 ms is stored as 1, so a
            // sample is never zero.
            pings.add(if (durationMs >= 1) durationMs else 1)
        }

        // 1. Ping = last (latest) sample
        val currentPingMs = pings.lastOrNull()?.toInt() ?: 0

        // 2. Jitter calculation (average of absolute difference between consecutive pings)
        var jitterMs = 0
        if (pings.size >= 2) {
            var sumDiff = 0L
            for (i in 1 until pings.size) {
                sumDiff += abs(pings[i] - pings[i - 1])
            }
            // Integer division of the mean step: samples 20, 25, 22, 30, 28 give steps 5, 3, 8, 2,
            // which sum to 18, and 18 / 4 yields 4.
            jitterMs = (sumDiff / (pings.size - 1)).toInt()
        }

        // Report ping and jitter on the main thread
        mainHandler.post { callback.onPing(currentPingMs, jitterMs) }
    }

    /**
     * Download phase: parallel clients download image patterns for 10s; reports Mbps.
     * Stops at [DOWNLOAD_DURATION_SEC] even if a GET is mid-flight.
     */
    suspend fun downloadPhase(serverUrl: String, callback: SpeedTestHelper.SpeedTestCallback) {
        val baseUrl = normalizeBaseUrl(serverUrl)
        // Each worker walks this list in order and then starts again at the top, so the four
        // entries for the largest image make up most of each pass.
        val images = listOf(
            "${baseUrl}random4000x4000.jpg",
            "${baseUrl}random4000x4000.jpg",
            "${baseUrl}random4000x4000.jpg",
            "${baseUrl}random4000x4000.jpg",
            "${baseUrl}random3000x3000.jpg",
            "${baseUrl}random2000x2000.jpg",
            "${baseUrl}random1000x1000.jpg"
        )

        val totalDownloadedBytes = AtomicLong(0)
        val isCompleted = AtomicBoolean(false)
        val startTime = System.currentTimeMillis()
        val numThreads = 4

        coroutineScope {
            // Four workers fetch at the same time, and each one catches and logs its own errors,
            // so a failing URL only moves that worker on to the next image instead of ending the
            // phase.
            val workers = List(numThreads) {
                launch(Dispatchers.IO) {
                    while (isActive && !isCompleted.get()) {
                        for (url in images) {
                            if (!isActive || isCompleted.get()) break
                            try {
                                downloadFile(url, totalDownloadedBytes, isCompleted)
                            } catch (e: Exception) {
                                Log.w(TAG, "download worker: ${e.message}")
                            }
                        }
                    }
                }
            }

            while (true) {
                coroutineContext.ensureActive()
                val elapsedSec = (System.currentTimeMillis() - startTime) / 1000.0
                // Megabits per second from the running total: 50,000,000 bytes after 4 s is
                // 400,000,000 bits divided by 4,000,000, or 100 Mbps.
                val speedMbps = if (elapsedSec > 0) {
                    (totalDownloadedBytes.get() * 8.0) / (elapsedSec * 1_000_000.0)
                } else 0.0
                mainHandler.post { callback.onDownloadProgress(speedMbps) }
                // The flag is set before the loop exits so workers leave their loops and in-flight
                // streams stop at their next read, which lets joinAll below return without waiting
                // for whole images.
                if (elapsedSec >= DOWNLOAD_DURATION_SEC) {
                    isCompleted.set(true)
                    break
                }
                delay(100)
            }
            workers.joinAll()
        }

        var elapsedSec = (System.currentTimeMillis() - startTime) / 1000.0
        // Clamped to 1 ms so the division below can never be by zero.
        if (elapsedSec < 0.001) elapsedSec = 0.001
        val finalSpeedMbps = (totalDownloadedBytes.get() * 8.0) / (elapsedSec * 1_000_000.0)
        mainHandler.post { callback.onDownloadSpeed(finalSpeedMbps) }
    }

    /**
     * Upload phase: parallel POST to upload.php for 10s. 150 KB payload per request.
     */
    suspend fun uploadPhase(serverUrl: String, uploadUrlOverride: String?, callback: SpeedTestHelper.SpeedTestCallback) {
        // A blank override counts as absent, so the URL falls back to upload.php under the server
        // URL.
        val normalizedOverride = uploadUrlOverride?.trim()?.takeIf { it.isNotEmpty() }
        val uploadUrl = normalizedOverride ?: run {
            val base = serverUrl.trim().trimEnd('/')
            "$base/upload.php"
        }
        // One random payload is built once and sent by every request; 150 * 1024 gives 153,600
        // bytes per POST.
        val data = ByteArray(PAYLOAD_SIZE_BYTES).also { Random.nextBytes(it) }
        val requestBodyMediaType = "application/octet-stream".toMediaType()

        val totalUploadedBytes = AtomicLong(0)
        val isCompleted = AtomicBoolean(false)
        val startTime = System.currentTimeMillis()
        val numThreads = 2

        coroutineScope {
            val workers = List(numThreads) {
                launch(Dispatchers.IO) {
                    while (isActive && !isCompleted.get()) {
                        try {
                            val durationSec = (System.currentTimeMillis() - startTime) / 1000.0
                            // Workers also check the clock themselves, so none starts a new POST
                            // after ten seconds, even before the progress loop raises the flag.
                            if (durationSec >= DOWNLOAD_DURATION_SEC) break
                            val requestBody = data.toRequestBody(requestBodyMediaType)
                            val req = Request.Builder()
                                .url(uploadUrl)
                                .post(requestBody)
                                .header(
                                    "User-Agent",
                                    "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                                )
                                .header("Connection", "Keep-Alive")
                                .header("Accept", "*/*")
                                .build()
                            httpClient.newCall(req).execute().use { resp ->
                                if (resp.isSuccessful) {
                                    // Only whole successful POSTs are counted, so a request that
                                    // fails, or is still running at the deadline, adds nothing: 40
                                    // successes in 10 s give 6,144,000 bytes, or about 4.92 Mbps.
                                    totalUploadedBytes.addAndGet(data.size.toLong())
                                } else {
                                    Log.w(
                                        TAG,
                                        "upload HTTP ${resp.code} ${resp.message} for $uploadUrl"
                                    )
                                }
                                // The response body is drained before the use block closes it, so
                                // the connection can be released for the next POST.
                                resp.body?.bytes()
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "upload worker: ${e.message}")
                        }
                    }
                }
            }

            while (true) {
                coroutineContext.ensureActive()
                val elapsedSec = (System.currentTimeMillis() - startTime) / 1000.0
                val speedMbps = if (elapsedSec > 0) {
                    (totalUploadedBytes.get() * 8.0) / (elapsedSec * 1_000_000.0)
                } else 0.0
                mainHandler.post { callback.onUploadProgress(speedMbps) }
                // Uses the same ten-second constant as the download phase; raising the flag here
                // ends the worker loops so joinAll can return.
                if (elapsedSec >= DOWNLOAD_DURATION_SEC) {
                    isCompleted.set(true)
                    break
                }
                delay(100)
            }
            workers.joinAll()
        }

        var elapsedSec = (System.currentTimeMillis() - startTime) / 1000.0
        if (elapsedSec < 0.001) elapsedSec = 0.001
        val finalSpeedMbps = (totalUploadedBytes.get() * 8.0) / (elapsedSec * 1_000_000.0)
        mainHandler.post { callback.onUploadSpeed(finalSpeedMbps) }
    }

    /**
     * Full test: ping → download → upload. Callbacks on main thread.
     */
    fun runFullTest(serverUrl: String, callback: SpeedTestHelper.SpeedTestCallback, uploadUrlOverride: String) {
        // A second call cancels the earlier run first, so stop() reaches the run that is going
        // on. The scope itself is never cancelled here.
        job?.cancel()
        // The three phases run strictly in sequence in this one coroutine, so an exception in ping
        // skips both download and upload; cancellation is caught separately so that stop()
        // produces no error callback.
        job = scope.launch {
            try {
                pingPhaseHttp(serverUrl, callback)
                downloadPhase(serverUrl, callback)
                uploadPhase(serverUrl, uploadUrlOverride, callback)
            } catch (e: CancellationException) {
                // No callback; cancellation is silent
            } catch (e: Exception) {
                Log.e(TAG, "runFullTest error", e)
                mainHandler.post { callback.onError(e.message ?: e.toString()) }
            }
        }
    }

    /** Cancels a running test; its callbacks stop. */
    fun stop() {
        // Clearing the field after cancelling makes a second stop() do nothing.
        job?.cancel()
        job = null
    }

    companion object {
        private const val TAG = "OoklaSpeedTest"

        private const val PAYLOAD_SIZE_BYTES = 150 * 1024

        /** Wall time of the download and upload load loops, in seconds. */
        private const val DOWNLOAD_DURATION_SEC = 10.0

        /**
         * Image widths/heights tried when looking for a working ping URL.
         */
        private val imageSizes = listOf(
            350, 500, 750, 1000, 1500, 2000, 2500, 3000, 3500, 4000
        )
    }
}
