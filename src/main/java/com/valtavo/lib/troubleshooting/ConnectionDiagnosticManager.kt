/*
 * Decides from the splash screen whether the network is usable by pinging reserve URLs parsed from
 * JSON and, when none of them answer, targets obtained through a remote config fetch.
 * runConnectionCheck resets all counters and starts the pings. Every ping reply, success or error,
 * calls evaluateResults, which waits until each batch has reported and then picks a
 * DiagnosticState and a completion flag. State changes and completion go to listeners through
 * runnables posted on the activity's UI thread, and remoteConfigRequested limits each check to one
 * remote config request.
 */
package com.valtavo.lib.troubleshooting

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.task.ConfigFetchCallback
import app.task.DiagnosticTask
import com.google.gson.Gson
import com.services.RemoteConfigHelper
import com.valtavo.lib.data.pojo.ReserveUrls
import com.valtavo.lib.data.repo.Repository
import com.valtavo.lib.CallbackDispatcher
import com.valtavo.lib.feature.splash.SplashProDialogListener
import com.valtavo.lib.feature.splash.SplashActivity
import com.valtavo.lib.feature.splash.SplashCallbacks
import com.valtavo.lib.feature.vpndiagnostics.DiagnosticsRunnable
import com.valtavo.lib.util.PingHelper
import diagnostic.CompletionTask
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ConnectionDiagnosticManager(
    val activity: SplashActivity,
    reserveUrlsJson: String?,
    private val repository: Repository
) {

    private val gson = Gson()
    private val reserveUrls = ArrayList<String>()
    val remoteTargets = ArrayList<String>()

    /**
     * Holds the targets that answered with a usable latency, in reply order; a non-empty map is
     * the only success signal in evaluateResults.
     */
    @JvmField val pingLatencies = LinkedHashMap<String, Long>()

    @Volatile
    var state: DiagnosticState = DiagnosticState.IDLE
        private set

    var fallbackAllowed = false
    /**
     * A batch is finished when its Done counter reaches its Count, and a Count of 0 means the
     * batch is skipped.
     */
    private var primaryChecksDone = 0
    private var primaryCheckCount = 0
    private var reserveChecksDone = 0
    @JvmField var reserveCheckCount = 0
    private var reserveCheckActive = false
    var retryPending = false
    @JvmField var hasReserveTargets = false
    private var remoteConfigRequested = false

    // Diagnostic counters/state
    var currentIndex = -1
    var pingResults = 0
    var reserveResultsReceived = 0

    @JvmField val executor = Executors.newSingleThreadExecutor()
    val isChecking = AtomicBoolean(false)
    var processingDialog: DialogFragment? = null
    var fragmentManager: FragmentManager? = null

    // Callbacks
    var callback: SplashCallbacks? = null
    var completionListener: SplashProDialogListener? = null
    var stateListener: CallbackDispatcher? = null

    init {
        reserveUrls.clear()
        parseReserveUrls(reserveUrlsJson, reserveUrls)
    }

    // Helper methods
    fun isActivityAlive(): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }

    /**
     * Listeners hear only about real transitions, with both old and new state. A repeated
     * PROCESSING still re-posts the second runnable, so a restarted check is signalled again.
     */
    fun setState(newState: DiagnosticState) {
        if (this.state != newState) {
            val oldState = this.state
            this.state = newState

            // Notify listener
            stateListener?.let { listener ->
                activity.runOnUiThread(DiagnosticsRunnable(this, listener, oldState, newState))
            }

            activity.runOnUiThread(DiagnosticsRunnable(12, this, newState))
            return
        }
        if (newState == DiagnosticState.PROCESSING) {
            activity.runOnUiThread(DiagnosticsRunnable(12, this, newState))
        }
    }

    // Called to notify completion
    fun notifyCompletion(shouldRetry: Boolean) {
        completionListener?.let { listener ->
            activity.runOnUiThread(CompletionTask(0, this, listener, shouldRetry))
        }
    }

    // Parse reserve URLs JSON
    fun parseReserveUrls(json: String?, urls: ArrayList<String>) {
        // Null or empty JSON, a parse exception or a missing urls list all leave the list empty,
        // which later makes primaryCheckCount 0.
        try {
            if (!json.isNullOrEmpty()) {
                val reserveUrlsObj = gson.fromJson(json, ReserveUrls::class.java)
                reserveUrlsObj?.urls?.let { urls.addAll(it) }
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    // Run connection check
    fun runConnectionCheck() {
        // Replies from these two targets only trigger evaluateResults; they never add latencies,
        // so they cannot make the check succeed.
        val initialTargets = listOf("https://google.com", "https://googleapis.com")

        pingLatencies.clear()
        setState(DiagnosticState.PROCESSING)
        primaryChecksDone = 0
        // For example, three reserve URLs give primaryCheckCount 3, so evaluateResults treats the
        // batch as finished only after the third reply.
        primaryCheckCount = reserveUrls.size
        reserveChecksDone = 0
        reserveCheckCount = 0
        reserveCheckActive = false
        remoteConfigRequested = false
        hasReserveTargets = reserveUrls.isNotEmpty()
        currentIndex = -1
        pingResults = 0
        reserveResultsReceived = 0

        // Number of initial targets that answered
        var initialCheckDone = 0

        PingHelper.ping(
            initialTargets,
            object: PingHelper.PingListener {
                override fun onError(target: String, errorMessage: String) {
                    initialCheckDone++
                    evaluateResults()
                }


                override fun onSuccess(latency: Long, target: String) {
                    initialCheckDone++
                    evaluateResults()
                }
            })

        if (reserveUrls.isNotEmpty()) {
            // Ping Reserve Targets
            PingHelper.ping(
                reserveUrls,
                object: PingHelper.PingListener {
                    override fun onError(target: String, errorMessage: String) {
                        primaryChecksDone++
                        pingResults++
                        evaluateResults()
                    }

                    override fun onSuccess(latency: Long, target: String) {
                        primaryChecksDone++
                        pingResults++
                        if (latency > 0L && latency < 999L) {
                            // Only replies strictly between 0 and 999 ms are stored; a reply of 0
                            // or 1200 ms still advances the counters but adds no success.
                            pingLatencies.put(target, latency)
                        }
                        evaluateResults()
                    }
                })
        } else {
            // With no reserve URLs there is nothing to wait for, so results are evaluated at once
            // unless fallback or remote targets are in play; the initial-target replies evaluate
            // again later.
            primaryCheckCount = 0

            if (!fallbackAllowed && remoteTargets.isEmpty()) {
                evaluateResults()
            }
        }
    }

    // Evaluate ping results and determine outcome
    fun evaluateResults() {
        // A check that already has its outcome is not decided again by later replies.
        if (state != DiagnosticState.PROCESSING) return
        // For example, primaryCheckCount 3 with primaryChecksDone 2 is incomplete and can only
        // start the early remote fetch below; at 3 of 3 the outcome is chosen.
        val allInitialCompleted = primaryCheckCount == 0 || primaryChecksDone >= primaryCheckCount
        var allComplete = allInitialCompleted

        if (allComplete) {
            if (reserveCheckCount != 0 && reserveCheckActive && reserveChecksDone < reserveCheckCount) {
                allComplete = false
            }

            if (allComplete) {
                // Any stored latency wins. Without reserve targets, or once the remote targets
                // have all replied, retryPending, which this class only clears, picks total versus
                // retryable failure. With reserve targets, a remote fetch is tried once unless
                // fallback is allowed, in which case SUCCESS is reported with a false completion
                // flag.
                if (!pingLatencies.isEmpty()) {
                    // Success!
                    retryPending = false
                    setState(DiagnosticState.SUCCESS)
                    notifyCompletion(true)
                } else if (!hasReserveTargets || reserveCheckActive) {
                    // No reserves, or none of the remote targets answered + fail
                    if (retryPending) {
                        // Second failure
                        setState(DiagnosticState.TOTAL_FAILURE)
                        notifyCompletion(false)

                    } else {
                        // First failure - Mark as retryable failure
                        setState(DiagnosticState.FAILED_RETRYABLE)
                        notifyCompletion(false)
                    }
                } else {
                    // Has reserves but no success
                    if (!fallbackAllowed && !remoteConfigRequested) {
                        val pingHelper = PingHelper()
                        fetchRemoteConfig(DiagnosticTask(this, pingHelper, 0))
                    } else if (!remoteConfigRequested) {
                        setState(DiagnosticState.SUCCESS)
                        notifyCompletion(false)
                    }
                }
            }
        } else if (hasReserveTargets && pingLatencies.isEmpty() && !fallbackAllowed && !remoteConfigRequested) {
            val pingHelper = PingHelper()
            fetchRemoteConfig(DiagnosticTask(this, pingHelper, 1))
        }
    }

    // Fetch remote config
    fun fetchRemoteConfig(function: (() -> Any?)?) {
        if (remoteConfigRequested) {
            return
        }
        // The flag is set before the asynchronous fetch starts, so replies arriving in the
        // meantime cannot launch a second fetch.
        remoteConfigRequested = true
        remoteTargets.clear()

        val remoteConfigHelper = RemoteConfigHelper()
        remoteConfigHelper.initialize()
        remoteConfigHelper.completeListener =
            ConfigFetchCallback(
                this,
                function
            )
        remoteConfigHelper.failureListener =
            ConfigFetchCallback(this, function)
        remoteConfigHelper.fetchConfig(activity)
    }

    // Ping remote targets
    fun pingRemoteTargets(pingHelper: PingHelper, fromCache: Boolean) {
        // With no remote targets, the reserve batch is marked inactive with count 0, so
        // evaluateResults decides from the latencies already collected.
        if (remoteTargets.isEmpty()) {
            reserveCheckCount = 0
            reserveCheckActive = false
            evaluateResults()
            return
        }

        // Cached targets are not pinged: done, count and received are all set to the list size, so
        // 4 targets give 4 of 4 and the batch reads as finished.
        if (fromCache) {
            reserveChecksDone = remoteTargets.size
            reserveCheckCount = remoteTargets.size
            reserveResultsReceived = remoteTargets.size
            evaluateResults()
        } else {
            reserveCheckActive = true
            PingHelper.ping(
                remoteTargets,
                object : PingHelper.PingListener {
                    override fun onError(target: String, errorMessage: String) {
                        reserveChecksDone++
                        reserveResultsReceived++
                        evaluateResults()
                    }

                    override fun onSuccess(latency: Long, target: String) {
                        reserveChecksDone++
                        reserveResultsReceived++
                        if (latency > 0L && latency < 999L) {
                            pingLatencies.put(target, latency)
                        }
                        evaluateResults()
                    }
                }
            )
        }
    }

    // Dismiss processing dialog
    fun dismissProcessingDialog() {
        try {
            // The reference is cleared on both paths, so a dialog whose dismiss threw, for example
            // after the activity saved its state, is not kept.
            processingDialog?.dismiss()
            processingDialog = null
        } catch (e: Exception) {
            Log.e("ConnectionDiagnosticManager", "dismissProcessingDialog: failed", e)
            processingDialog = null
        }
    }

    companion object {
        // Static method for delayed restart
        @JvmStatic
        fun restartSplashDelayed(manager: ConnectionDiagnosticManager) {

            // CLEAR_TASK together with NEW_TASK starts the splash in a fresh task and removes the
            // current activities; the runnable is posted on the main looper to run after 1000 ms.
            val intent = Intent(manager.activity, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

            // 1 second delay before restart
            Handler(Looper.getMainLooper()).postDelayed(
                DiagnosticsRunnable(
                    11,
                    manager,
                    intent
                ), 1000L
            )
        }
    }
}
