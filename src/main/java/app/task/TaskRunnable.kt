/*
 * Runs one of thirty task bodies, chosen by taskId: 0 through 28, plus a default branch. Each body
 * casts target and argument to the types it expects, so a caller must pair the id with matching
 * objects or a ClassCastException is thrown. Tasks 0–2 drive the connection diagnostic: restarting
 * through an intent, reacting to a DiagnosticState with dialogs, and notifying a state listener.
 * Tasks 21–28 and the default serve VPN diagnostics: task 21 loops over IP endpoints and posts
 * task 22 or 23 to the helper's mainHandler, while the others deliver speed-test results and
 * errors. The remaining tasks forward to WorkManager, Room, fragment strict mode, job scheduling
 * and other library objects.
 */
package app.task

import ads_mobile_sdk.ao3
import ads_mobile_sdk.cw3
import ads_mobile_sdk.ew1
import ads_mobile_sdk.g43
import ads_mobile_sdk.i43
import ads_mobile_sdk.qm1
import ads_mobile_sdk.sf3
import ads_mobile_sdk.tn3
import ads_mobile_sdk.wt0
import ads_mobile_sdk.xk2
import ads_mobile_sdk.xu0
import ads_mobile_sdk.z6

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import android.widget.FrameLayout

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.DispatchQueue
import androidx.room.MultiInstanceInvalidationClient
import androidx.room.`MultiInstanceInvalidationClient$1`
import androidx.room.`MultiInstanceInvalidationClient$callback$1`
import androidx.room.TransactionExecutor
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpResult
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.Preference
import androidx.work.impl.utils.CancelWorkRunnable
import androidx.work.multiprocess.RemoteWorkManagerClient

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.valtavo.lib.CallbackDispatcher
import com.valtavo.lib.dialog.DiagnosticFailedRetryableDialog
import com.valtavo.lib.dialog.DiagnosticTotalFailureDialog
import com.valtavo.lib.feature.removead.RemoveAdFragment
import com.valtavo.lib.feature.vpndiagnostics.IpCheckerHelper
import com.valtavo.lib.feature.vpndiagnostics.IpCheckerHelper.IpCheckCallback
import com.valtavo.lib.feature.vpndiagnostics.SpeedTestFragment
import com.valtavo.lib.feature.vpndiagnostics.SpeedTestHelper.SpeedTestCallback
import com.valtavo.lib.feature.vpndiagnostics.SpeedTestServerFetcher.ServerFetchCallback
import com.valtavo.lib.feature.vpndiagnostics.SpeedTestServerFetcher.SpeedTestServer
import com.valtavo.lib.feature.vpndiagnostics.TryNextServerCallback
import com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager
import com.valtavo.lib.troubleshooting.DiagnosticState
import com.valtavo.lib.troubleshooting.DiagnosticStateListener
import com.valtavo.lib.troubleshooting.FailedRetryableListener
import com.valtavo.lib.troubleshooting.TotalFailureListener

import java.io.IOException
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.ExecutionException

import kotlin.jvm.internal.Ref

import retrofit2.Response

/**
 * target and argument are untyped; only taskId decides what they must be.
 */
class TaskRunnable(val taskId: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (taskId) {
            // If startActivity throws, finish and System.exit are skipped, and the exception is
            // swallowed without a log.
            0 -> {
                val manager = target as ConnectionDiagnosticManager
                val intent = argument as Intent
                val activity = manager.activity
                try {
                    activity.startActivity(intent)
                    activity.finish()
                    System.exit(0)
                } catch (_: Exception) {}
            }
            1 -> {
                val manager = target as ConnectionDiagnosticManager
                val state = argument as DiagnosticState
                // State changes that arrive after the manager stops being active are dropped
                // without touching any dialog.
                if (!manager.isActive()) {
                    return
                }
                state.toString()
                // This branches on the enum's ordinal, so reordering DiagnosticState constants
                // changes which branch runs. Ordinals above 4 do nothing.
                when (state.ordinal) {
                    0 -> manager.dismissCurrentDialog()
                    // The checking dialog is delayed by 500 ms. ConnectionDiagnosticRunnable
                    // re-checks the state at that point, so a check that ends sooner never shows
                    // the dialog.
                    1 -> Handler(Looper.getMainLooper()).postDelayed(ConnectionDiagnosticRunnable(manager, 0), 500L)
                    2 -> manager.dismissCurrentDialog()
                    3 -> {
                        manager.dismissCurrentDialog()
                        val u = manager.fragmentManager
                        // Unlike ordinal 4, this branch does not fetch a fragment manager from the
                        // activity. With none cached, the current dialog is dismissed and nothing
                        // replaces it.
                        if (u != null) {
                            try {
                                val dialog = DiagnosticFailedRetryableDialog.newInstance()
                                dialog.listener = FailedRetryableListener(manager)
                                manager.currentDialog = dialog
                                dialog.show(u, "DiagnosticFailedRetryableDialog")
                            } catch (e: Exception) {
                                // currentDialog is cleared on failure so a later dismissal does
                                // not act on a dialog that was never shown.
                                manager.currentDialog = null
                            }
                        }
                    }
                    4 -> {
                        manager.dismissCurrentDialog()
                        // Ordinal 4 fills the cache from the activity first, so this dialog can be
                        // shown even if no earlier step cached a fragment manager.
                        if (manager.fragmentManager == null) {
                            val activity = manager.activity
                            manager.fragmentManager = activity.supportFragmentManager
                        }
                        try {
                            val dialog = DiagnosticTotalFailureDialog.newInstance()
                            dialog.listener = TotalFailureListener(manager)
                            manager.currentDialog = dialog
                            dialog.show(manager.fragmentManager!!, "DiagnosticTotalFailureDialog")
                        } catch (e: Exception) {
                            manager.currentDialog = null
                        }
                    }
                }
            }
            2 -> {
                val manager = target as ConnectionDiagnosticManager
                val listener = argument as DiagnosticStateListener
                if (manager.isActive()) {
                    listener.a()
                }
            }
            3 -> {
                val diagnostics = target as ew1
                val watermark = argument as String
                // The whole body runs under the target's monitor and returns early when d.get() is
                // true. Otherwise a layer is built with the string argument and added to the
                // container.
                synchronized(diagnostics) {
                    if (diagnostics.d.get()) {
                        return
                    }
                    val container = diagnostics.c
                    if (container != null) {
                        val context = container.context
                        if (context != null) {
                            val frameLayout = FrameLayout(context).apply {
                                // Both -1 values are MATCH_PARENT, so the new layer covers the
                                // whole container.
                                layoutParams = FrameLayout.LayoutParams(-1, -1)
                            }
                            ao3.a(context, frameLayout, watermark)
                            container.addView(frameLayout)
                        }
                    }
                }
            }
            4 -> {
                val fileUploader = target as g43
                val uploadUrl = argument as xk2
                val apiService = fileUploader.a
                val telemetryReporter = apiService.c
                // Latency is the wall-clock milliseconds since this point. A tn3 is reported with
                // its own code and any other exception with a fixed code; both are rethrown as
                // i43(2), so the final set runs only when the calls succeed.
                val startTime = System.currentTimeMillis()
                try {
                    apiService.a(apiService.a(uploadUrl))
                    val latencyMs = System.currentTimeMillis() - startTime
                    ((telemetryReporter as z6).a as qm1).a(3000, latencyMs, null, null)
                    val source = TaskCompletionSource<Boolean>()
                    source.setResult(true)
                    source.task
                } catch (e: tn3) {
                    telemetryReporter.a(e.a, System.currentTimeMillis() - startTime, e)
                    throw i43(2)
                } catch (e: Exception) {
                    telemetryReporter.a(4010, System.currentTimeMillis() - startTime, e)
                    throw i43(2)
                }
                fileUploader.f.set("2.945319811.${uploadUrl.a.r()}")
            }
            5 -> {
                val priority = target as Int
                val runnable = argument as Runnable
                val splitter = xu0.a
                // The priority is applied on the current thread before the runnable runs and is
                // not restored afterwards, so the thread keeps it.
                xu0.a(sf3(priority))
                Process.setThreadPriority(priority)
                runnable.run()
            }
            6 -> {
                val future = target as wt0
                val settableFuture = argument as SettableFuture<*>
                // The work is handed to an executor held by the target, so the future is not
                // completed on this thread.
                future.c.execute(cw3(future, settableFuture, 1, 0L, 1))
            }
            7 -> (target as ResourcesCompat.FontCallback).c(argument as Typeface)
            8 -> {
                val queue = target as DispatchQueue
                val runnable = argument as Runnable
                // offer returns false when the queue takes no more runnables. The exception stops
                // the runnable from being dropped silently.
                if (!queue.c.offer(runnable)) {
                    throw IllegalStateException("cannot enqueue any more runnables")
                }
                queue.a()
            }
            9 -> {
                val clientCallback = target as MultiInstanceInvalidationClient
                val tables = argument as Array<String>
                val observers = `MultiInstanceInvalidationClient$callback$1`.b
                val invalidationTracker = clientCallback.b
                // Every observer receives this copy, not the caller's array.
                val observerArray = Arrays.copyOf(tables, tables.size)
                // The map is iterated while holding the map's own monitor, so other code that
                // locks it cannot change it mid-loop. Entries keyed by
                // MultiInstanceInvalidationClient$1 are skipped.
                synchronized(invalidationTracker.j) {
                    for ((key, value) in invalidationTracker.j) {
                        if (key !is `MultiInstanceInvalidationClient$1`) {
                            value.b(observerArray)
                        }
                    }
                }
            }
            10 -> {
                val runnable = target as Runnable
                val executor = argument as TransactionExecutor
                try {
                    runnable.run()
                } finally {
                    executor.a()
                }
            }
            11 -> {
                val resultCallback = target as WebViewCompat.WebViewStartUpCallback
                val result = argument as WebViewStartUpResult
                val uri = WebViewCompat.a
                resultCallback.onSuccess(result)
            }
            12 -> {
                val timeLimiter = target as TimeLimiter
                val token = argument as StartStopToken
                timeLimiter.b.a(token, 3)
            }
            13 -> {
                val listeners = target as List<ConstraintListener<Any?>>
                val tracker = argument as ConstraintTracker<Any?>
                // Every listener receives the same tracker value, read again for each call.
                for (listener in listeners) {
                    listener.a(tracker.e)
                }
            }
            14 -> {
                val database = target as WorkDatabase
                val workManager = argument as WorkManagerImpl
                // Every name returned is cancelled first. The timestamp under
                // last_cancel_all_time_ms is written only after the loop, so it is not stored if a
                // cancellation throws.
                val workNames = database.w().s()
                for (workName in workNames) {
                    CancelWorkRunnable.a(workManager, workName)
                }
                database.r().b(Preference("last_cancel_all_time_ms", System.currentTimeMillis()))
            }
            15 -> {
                val workManager = target as WorkManagerImpl
                val uuid = argument as UUID
                CancelWorkRunnable.a(workManager, uuid.toString())
            }
            16 -> {
                val remoteClient = target as RemoteWorkManagerClient
                val future = argument as ListenableFuture<*>
                val tag = RemoteWorkManagerClient.i
                // This blocks the current thread until the future finishes. Both a failed future
                // and an interrupted wait lead to remoteClient.b().
                try {
                    future.get()
                } catch (_: ExecutionException) {
                    remoteClient.b()
                } catch (_: InterruptedException) {
                    remoteClient.b()
                }
            }
            17 -> FragmentStrictMode.b(target as FragmentStrictMode.Policy, argument as Violation)
            18 -> FragmentStrictMode.a(target as String, argument as Violation)
            19 -> {
                val jobService = target as JobInfoSchedulerService
                val jobParameters = argument as JobParameters
                val tag = JobInfoSchedulerService.a
                // Passing false tells JobScheduler the job needs no reschedule.
                jobService.jobFinished(jobParameters, false)
            }
            20 -> {
                val fragment = target as RemoveAdFragment
                val intent = argument as Intent
                val activity = fragment.activity
                // This runs only while the activity is usable. After starting the intent,
                // finishAffinity closes this activity and those below it in the same task.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    try {
                        fragment.startActivity(intent)
                        activity.finishAffinity()
                    } catch (e: Exception) {
                        val msg = e.message
                        Log.e("Fragment", "Error restarting app: $msg", e)
                    }
                }
            }
            21 -> {
                val ipChecker = target as IpCheckerHelper
                val handler = ipChecker.mainHandler
                val callback = argument as IpCheckCallback
                val pattern = IpCheckerHelper.ipFullPattern
                var lastError = "All IP check endpoints failed"
                val urls = IpCheckerHelper.ipServiceUrls
                // URLs are tried in order and the first non-null IP wins. lastError keeps only the
                // latest failure: if the first URL throws an IOException with message "timeout"
                // and the second returns null, the reported error is "Invalid response from" plus
                // the second URL.
                for (url in urls) {
                    try {
                        val count = urls.size
                        val ip = ipChecker.fetchIpFromUrl(url)
                        if (ip != null) {
                            // The result is posted as task 22, so the callback runs on the
                            // handler's thread, not on this loop's thread.
                            handler.post(TaskRunnable(22, callback, ip))
                            return
                        }
                        lastError = "Invalid response from $url"
                    } catch (e: IOException) {
                        lastError = e.message ?: "Network error"
                    } catch (e: Exception) {
                        lastError = e.message ?: "Unexpected error"
                    }
                }
                val fullMessage = "IpCheckerHelper: All endpoints failed, lastError=$lastError"
                Log.e("VpnDiagnostics", fullMessage)
                // This is reached only when every URL fails. With an empty URL list the message
                // stays "All IP check endpoints failed".
                handler.post(TaskRunnable(23, callback, lastError))
            }
            22 -> {
                val callback = target as IpCheckCallback
                val ip = argument as String
                val pattern = IpCheckerHelper.ipFullPattern
                // Tasks 22 and 23 each pass exactly one non-null value, so the callback can tell
                // success from failure.
                callback.onIpResult(ip, null)
            }
            23 -> {
                val callback = target as IpCheckCallback
                val error = argument as String
                val pattern = IpCheckerHelper.ipFullPattern
                callback.onIpResult(null, error)
            }
            24 -> {
                val callback = target as TryNextServerCallback
                val e = argument as Exception
                // A null exception message falls back to a fixed text, so onError always gets a
                // string.
                val message = e.message ?: "Ookla test failed"
                callback.onError(message)
            }
            25 -> {
                val fragment = target as SpeedTestFragment
                val server = argument as SpeedTestServer
                // A view that is not yet set throws UninitializedPropertyAccessException instead
                // of skipping the update, so this task must run after the views exist.
                val tvServerName = fragment.tvServerName ?: throw UninitializedPropertyAccessException("tvServerName")
                val serverName = server.name ?: fragment.getString(2132018027)
                tvServerName.setText(serverName)

                val tvServerDistance = fragment.tvServerDistance ?: throw UninitializedPropertyAccessException("tvServerDistance")
                // A positive distance such as 12 becomes "12 km". Zero or a negative value shows
                // the sponsor instead, or the fragment's resource string when the sponsor is null.
                val distanceText = if (server.distance > 0) {
                    "${server.distance} km"
                } else {
                    server.sponsor ?: fragment.getString(2132018027)
                }
                tvServerDistance.setText(distanceText)

                val sponsor = server.sponsor
                // A null or blank sponsor leaves the sponsor view unchanged.
                if (sponsor != null && sponsor.isNotBlank()) {
                    val tvServerSponsor = fragment.tvServerSponsor ?: throw UninitializedPropertyAccessException("tvServerSponsor")
                    tvServerSponsor.setText(sponsor)
                }
            }
            26 -> {
                val callback = target as SpeedTestCallback
                val messageRef = argument as Ref.ObjectRef<*>
                // The ref's element must be set to a String before this task is posted; null or
                // another type throws here.
                val message = messageRef.element!! as String
                callback.onError(message)
            }
            // A single server is wrapped in a one-element list. The default branch passes a whole
            // list, and any taskId above 28 ends up there.
            27 -> (target as ServerFetchCallback).onServersFetched(listOf(argument as SpeedTestServer))
            28 -> {
                val callback = target as ServerFetchCallback
                val response = argument as Response<*>
                // The HTTP response's message is added to the error text passed to the callback.
                callback.onError("Failed to get servers: ${response.message()}")
            }
            else -> (target as ServerFetchCallback).onServersFetched(argument as List<SpeedTestServer>)
        }
    }

    // Runs task 2; the two states are accepted but not stored.
    constructor(
        manager: ConnectionDiagnosticManager,
        dispatcher: CallbackDispatcher,
        state: DiagnosticState,
        otherState: DiagnosticState
    ) : this(2, manager, dispatcher)
}
