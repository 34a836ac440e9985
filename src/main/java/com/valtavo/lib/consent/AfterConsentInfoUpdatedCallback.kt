/*
 * Builds a ConsentFormDismissHandler (kind 0) for the fallback callback, then passes it with the
 * activity to UserMessagingPlatform.showPrivacyOptionsForm; the callback runs only through that
 * handler.
 */
package com.valtavo.lib.consent

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

internal class AfterConsentInfoUpdatedCallback(
    private val activity: Activity,
    private val consentInformation: ConsentInformation,
    private val primaryCallback: Runnable?,
    private val fallbackCallback: Runnable,
) : Runnable {
    override fun run() {
        val formCallback = ConsentFormDismissHandler(fallbackCallback, 0)
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formCallback)
    }
}
