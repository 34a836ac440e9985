/*
 * One class implements many callback and RxJava interfaces, and the constructor's type number
 * picks which behaviour each method runs. Instances of this class are passed to Play Services
 * tasks, activity results, window insets and Rx chains. One of these chains joins history items to
 * servers by IP address. Another keeps only servers whose status is not FREE, by building a
 * type-17 instance of this same class as its filter.
 */
package com.valtavo.lib

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.valtavo.lib.data.pojo.HistoryItem
import com.valtavo.lib.data.pojo.Server
import com.valtavo.lib.data.pojo.Status
import com.valtavo.lib.dialog.ErrorProDialog
import com.valtavo.lib.feature.faq.QuestionListAdapter
import com.valtavo.lib.troubleshooting.DiagnosticStateListener

import io.reactivex.Flowable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

import retrofit2.Response

/** Shared callback implementation; [type] selects the behaviour. */
class CallbackDispatcher(
    val type: Int
) :
    OnFailureListener,
    OnCompleteListener<Any?>,
    ErrorProDialog.ContactSupportListener,
    QuestionListAdapter.OnItemClickListener,
    ActivityResultCallback<Any?>,
    Consumer<Any?>,
    DiagnosticStateListener,
    OnApplyWindowInsetsListener,
    BiFunction<Any?, Any?, Any?>,
    Predicate<Any?>,
    Function<Any?, Any?> {
    /**
     * Each branch casts t, so a value of the wrong kind throws ClassCastException. Type 8 prints
     * the stack trace, type 9 sets App.adsInitialized, and the other branches compute a value that
     * is then dropped.
     */
    override fun accept(t: Any?) {
        when (type) {
            6 -> (t as Throwable)
            7 -> (t as Response<*>).isSuccessful
            8 -> (t as Throwable).printStackTrace()
            9 -> (t as Throwable).also { App.adsInitialized = true }
            11 -> (t as Throwable)
            12 -> (t as Throwable).toString()
            16 -> (t as Throwable).toString()
            else -> (t as Throwable)
        }
    }

    /**
     * Type 15 passes nonzero integers. Every other type, including 17, passes servers whose status
     * is not the FREE instance.
     */
    override fun test(item: Any): Boolean {
        return when (type) {
            15 -> (item as Int) != 0
            else -> (item as Server).status !== Status.FREE
        }
    }

    /**
     * Keeps the history items whose server IP appears among the given servers, in history order.
     * If either list is null or empty, the result is an empty list.
     */
    override fun apply(historyObj: Any, serversObj: Any): Any {
        val histories = historyObj as List<HistoryItem>?
        val servers = serversObj as List<Server?>?
        val result: MutableList<HistoryItem> = ArrayList()
        if (histories != null && !histories.isEmpty() &&
            servers != null && !servers.isEmpty()
        ) {
            // A set makes each membership check constant time, and duplicate server IPs collapse
            // into one entry.
            val serverIps: MutableSet<String> = HashSet()
            for (s in servers) {
                if (s != null && s.ip != null) serverIps.add(s.ip)
            }

            for (h in histories) {
                if (h != null && h.server != null) {
                    val ip = h.server.ip
                    if (ip != null && serverIps.contains(ip)) {
                        result.add(h)
                    }
                }
            }
        }

        return result
    }

    /**
     * Example: servers with statuses [FREE, X, FREE] become a single-element list holding the X
     * server.
     */
    override fun apply(list: Any): Any = Flowable.fromIterable(list as List<Any>)
        .filter(CallbackDispatcher(17)).toList().toFlowable()

    override fun onStateChanged() = Unit

    /**
     * Type 1 tags the message as coming from opening the review, and every other type tags it as
     * coming from the review flow.
     */
    override fun onFailure(e: Exception) {
        when (type) {
            1 -> Log.e(
                "DashboardFragment",
                "openReview: " + e.localizedMessage
            )

            else -> Log.e(
                "DashboardFragment",
                "launchReviewFlow: " + e.localizedMessage
            )
        }
    }

    override fun onContact() {
        when (type) {
            5 -> Unit
            else -> Unit
        }
    }

    override fun onComplete(task: Task<Any?>) = Unit
    override fun onActivityResult(result: Any?) {
        when (type) {
            // Type 4 shows a long toast only when the result is true, and ignores the window token
            // error that happens if the window is already gone.
            4 -> if (result as Boolean) {
                try {
                    Toast.makeText(App.instance, 2132018132, Toast.LENGTH_LONG).show()
                } catch (e: WindowManager.BadTokenException) {
                }
            }
            else -> (result as Boolean)
        }
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Top and bottom padding are replaced by the system bar insets, and left and right padding
        // are kept.
        v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, systemBars.bottom)
        return insets
    }

    companion object {
        /** Stores one long value; apply() writes it in the background. */
        @JvmStatic
        fun saveLong(prefs: SharedPreferences, key: String, value: Long) {
            // apply() updates memory at once and returns without waiting for the disk write, so
            // the result of the write is not reported.
            prefs.edit().putLong(key, value).apply()
        }
    }
}
