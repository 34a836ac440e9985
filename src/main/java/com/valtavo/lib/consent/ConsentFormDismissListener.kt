/*
 * Records whether the consent form closed cleanly, then ends gathering through finishGathering.
 */
package com.valtavo.lib.consent

import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class ConsentFormDismissListener(
    private val listener: GoogleMobileAdsConsentManager.OnConsentGatheringFinishedListener,
    private val done: AtomicBoolean,
    private val formResult: Ref.BooleanRef,
    private val timeoutRunnableRef: Ref.ObjectRef<Runnable>,
) : ConsentForm.OnConsentFormDismissedListener {

    override fun onConsentFormDismissed(formError: FormError?) {
        // Only an error-free dismissal marks formResult true, which makes finishGathering set
        // key_consent_manual to false before refreshing; with an error the flag is left as it was.
        if (formError == null) {
            formResult.element = true
        }
        GoogleMobileAdsConsentManager.finishGathering(
        done,
        formResult,
        listener,
        timeoutRunnableRef,
        fromTimeout = false,
    )
}
}
