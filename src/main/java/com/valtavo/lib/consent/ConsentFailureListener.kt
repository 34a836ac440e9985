/*
 * Ends gathering on a failed consent info update or a failed form load by calling finishGathering
 * with the shared done flag, form result and timeout reference.
 */
package com.valtavo.lib.consent

import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class ConsentFailureListener(
    private val listener: GoogleMobileAdsConsentManager.OnConsentGatheringFinishedListener,
    private val done: AtomicBoolean,
    private val successFlag: Ref.BooleanRef,
    private val timeoutRunnableRef: Ref.ObjectRef<Runnable>,
) : UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener {

    override fun onConsentFormLoadFailure(formError: FormError) {
        formError.errorCode
        // successFlag is not set here; it is the same BooleanRef that ConsentFormDismissListener
        // sets to true.
        GoogleMobileAdsConsentManager.finishGathering(
        done,
        successFlag,
        listener,
        timeoutRunnableRef,
        fromTimeout = false,
    )
}

    override fun onConsentInfoUpdateFailure(requestError: FormError) {
        requestError.errorCode
        GoogleMobileAdsConsentManager.finishGathering(
        done,
        successFlag,
        listener,
        timeoutRunnableRef,
        fromTimeout = false,
    )
}
}
