/*
 * Handles the success side of gatherConsent. After a consent info update, it either finishes at
 * once or loads a consent form. Once that form loads, it shows it with a
 * ConsentFormDismissListener. Every object it creates shares the same done flag, form result and
 * timeout reference.
 */
package com.valtavo.lib.consent

import androidx.appcompat.app.AppCompatActivity
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class ConsentSuccessListener(
    private val activity: AppCompatActivity,
    private val done: AtomicBoolean,
    private val formResult: Ref.BooleanRef,
    private val listener: GoogleMobileAdsConsentManager.OnConsentGatheringFinishedListener,
    private val timeoutRunnableRef: Ref.ObjectRef<Runnable>,
) : ConsentInformation.OnConsentInfoUpdateSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadSuccessListener {

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        // Cancelling the timeout before showing lets the user take any time on the form; gathering
        // then ends only through the dismiss listener.
        GoogleMobileAdsConsentManager.mainHandler.removeCallbacks(
            timeoutRunnableRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property timeoutRunnable has not been initialized")
        )
        val dismissed = ConsentFormDismissListener(
            listener,
            done,
            formResult,
            timeoutRunnableRef,
        )
        form.show(activity, dismissed)
    }

    override fun onConsentInfoUpdateSuccess() {
        val consentInformation = UserMessagingPlatform.getConsentInformation(GoogleMobileAdsConsentManager.appContext)
        // If ads may already be requested, or no form is available, gathering ends right away with
        // formResult still false.
        if (consentInformation.canRequestAds()) {
            GoogleMobileAdsConsentManager.finishGathering(
            done,
            formResult,
            listener,
            timeoutRunnableRef,
            fromTimeout = false,
        )
            return
        }
        if (!consentInformation.isConsentFormAvailable) {
            GoogleMobileAdsConsentManager.finishGathering(
            done,
            formResult,
            listener,
            timeoutRunnableRef,
            fromTimeout = false,
        )
            return
        }
        // A new ConsentSuccessListener receives the loaded form through onConsentFormLoadSuccess,
        // and load failures go to ConsentFailureListener; the timeout keeps running until the form
        // loads.
        UserMessagingPlatform.loadConsentForm(
            activity,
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
}
