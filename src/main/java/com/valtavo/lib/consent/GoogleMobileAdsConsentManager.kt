/*
 * Runs consent gathering for ads: gatherConsent requests a consent info update and hands the
 * outcome to ConsentSuccessListener or ConsentFailureListener. Every path, including a ten-second
 * timeout, ends in finishGathering. Each call creates one AtomicBoolean, one BooleanRef and one
 * ObjectRef for the timeout Runnable, and shares them with all its listeners. showConsentFormAgain
 * reopens a form through ShowConsentFormAgainCallback, and canRequestAds reads the stored consent
 * state.
 */
package com.valtavo.lib.consent

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.valtavo.lib.App
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Gathers user consent via [UserMessagingPlatform] and refreshes [ConsentModeHelper] afterwards.
 * Skipped when [App.isAdFree] is true.
 */
object GoogleMobileAdsConsentManager {

    /**
     * Must be assigned before gatherConsent, showConsentFormAgain or ConsentSuccessListener read
     * it; only canRequestAds checks whether it is set.
     */
    lateinit var appContext: Context

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    interface OnConsentGatheringFinishedListener {
        fun onFinished()
    }

    @JvmStatic
    fun isConsentRequired(): Boolean = !App.isAdFree()

    /**
     * Gathers consent for ad requests if required, then refreshes [ConsentModeHelper].
     */
    @JvmStatic
    fun gatherConsent(activity: AppCompatActivity, listener: OnConsentGatheringFinishedListener) {
        // When the app is ad-free, the listener is called synchronously and no timeout, request or
        // preference change happens.
        if (!isConsentRequired()) {
            listener.onFinished()
            return
        }
        // done lets only the first of timeout, failure, success or dismissal finish; formResult
        // becomes true only when the form is dismissed without error.
        val done = AtomicBoolean(false)
        val formResult = Ref.BooleanRef()
        val timeoutRunnableRef = Ref.ObjectRef<Runnable>()
        val timeoutRunnable = Runnable {
            finishGathering(done, formResult, listener, timeoutRunnableRef, fromTimeout = true)
        }
        // Filled before the timeout is posted or the request starts, because finishGathering and
        // onConsentFormLoadSuccess throw if it is empty.
        timeoutRunnableRef.element = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, 10_000L)

        val params = ConsentRequestParameters.Builder().build()
        val consentInformation = UserMessagingPlatform.getConsentInformation(appContext)

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            ConsentSuccessListener(
                activity,
                done,
                formResult,
                listener,
                timeoutRunnableRef,
            ),
            ConsentFailureListener(
                listener,
                done,
                formResult,
                timeoutRunnableRef,
            ),
        )
    }

    /**
     * Opens the consent form again so users can change preferences (e.g. from Settings).
     */
    @JvmStatic
    @JvmOverloads
    fun showConsentFormAgain(
        activity: Activity,
        callback: Runnable,
        fallbackCallback: Runnable? = null,
    ) {
        if (!isConsentRequired()) {
            fallbackCallback?.run()
            return
        }
        val consentInformation = UserMessagingPlatform.getConsentInformation(appContext)
        val params = ConsentRequestParameters.Builder().build()
        // Arguments go by position, so fallbackCallback fills primaryCallback and callback fills
        // fallbackCallback, the one run after the reopened form is dismissed.
        val afterInfo = ShowConsentFormAgainCallback(
            activity,
            consentInformation,
            fallbackCallback,
            callback,
        )
        UserMessagingPlatform.getConsentInformation(appContext).requestConsentInfoUpdate(
            activity,
            params,
            ConsentUpdateCallback {
                afterInfo.run()
            },
            ConsentInformation.OnConsentInfoUpdateFailureListener {
                // On a failed update only fallbackCallback runs; callback is not called.
                fallbackCallback?.run()
            },
        )
    }

    /**
     * Whether ads may be requested under the current consent state.
     * Returns `false` when [App.isAdFree] is true, when [appContext] is not set yet,
     * or when the consent information cannot be read.
     */
    @JvmStatic
    fun canRequestAds(): Boolean {
        if (App.isAdFree()) {
            return false
        }
        if (!isConsentRequired()) {
            return true
        }
        if (!this::appContext.isInitialized) {
            return false
        }
        // Any exception from the consent SDK counts as no permission to request ads.
        return try {
            UserMessagingPlatform.getConsentInformation(appContext).canRequestAds()
        } catch (e: Exception) {
            false
        }
    }

    fun finishGathering(
        done: AtomicBoolean,
        formResult: Ref.BooleanRef,
        listener: OnConsentGatheringFinishedListener,
        timeoutRunnableRef: Ref.ObjectRef<Runnable>,
        fromTimeout: Boolean,
    ) {
        // Only the first caller flips done; later timeouts or listener calls return here, so
        // onFinished runs at most once per gatherConsent.
        if (!done.compareAndSet(false, true)) {
            return
        }
        val timeoutR = timeoutRunnableRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property timeoutRunnable has not been initialized")
        mainHandler.removeCallbacks(timeoutR)
        // True only after an error-free dismissal: key_consent_manual is then set to false, if
        // ConsentModeHelper.settings exists, before ConsentModeHelper.refresh; otherwise only
        // refresh runs.
        if (formResult.element) {
            ConsentModeHelper.settings?.let {
                it.prefs.edit().putBoolean("key_consent_manual", false).apply()
            }
            ConsentModeHelper.applyTcfConsent()
        } else {
            ConsentModeHelper.applyTcfConsent()
        }
        listener.onFinished()
    }
}
