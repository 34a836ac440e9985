/*
 * Routes every dismissal of the UMP consent form, with or without a FormError, into
 * GoogleMobileAdsConsentManager.finishGathering.
 */
package com.valtavo.lib.consent

import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError
import com.valtavo.lib.feature.splash.SplashCallbacks
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class ConsentDismissListener(
    private val finished: AtomicBoolean,
    private val listener: SplashCallbacks,
    private val timeoutRunnable: Ref.ObjectRef<Runnable>
) : ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(e: FormError?) {
        // Each dismissal passes a fresh BooleanRef and false, along with the finished flag and
        // timeout holder given to the constructor.
        GoogleMobileAdsConsentManager.finishGathering(finished, Ref.BooleanRef(), listener, timeoutRunnable, false)
    }
}
