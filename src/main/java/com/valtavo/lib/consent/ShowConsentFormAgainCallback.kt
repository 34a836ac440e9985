/*
 * Reopens consent from Settings. When a consent form is available, it loads and shows that form.
 * When there is none, or loading fails, it runs AfterConsentInfoUpdatedCallback with the same
 * activity, consentInformation and callbacks.
 */
package com.valtavo.lib.consent

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

/** Loads and shows the consent form if one is available, otherwise falls back to the privacy options form. */
internal class ShowConsentFormAgainCallback(
    private val activity: Activity,
    private val consentInformation: ConsentInformation,
    private val primaryCallback: Runnable?,
    private val fallbackCallback: Runnable,
) : Runnable {
    override fun run() {
        val afterInfo = AfterConsentInfoUpdatedCallback(
            activity,
            consentInformation,
            primaryCallback,
            fallbackCallback,
        )
        if (!consentInformation.isConsentFormAvailable) {
            afterInfo.run()
        } else {
            UserMessagingPlatform.loadConsentForm(
                activity,
                UserMessagingPlatform.OnConsentFormLoadSuccessListener { form ->
                    form.show(activity) {
                        // Runs after the form closes, whatever FormError the dismissal carries;
                        // primaryCallback is not called on this path.
                        fallbackCallback?.run()
                    }
                },
                ConsentUpdateCallback {
                    // A load failure takes the same path as having no form.
                    afterInfo.run()
                },
            )
        }
    }
}
