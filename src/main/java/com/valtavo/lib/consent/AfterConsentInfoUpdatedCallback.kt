/*
 * Builds a PrivacyOptionsDismissListener from the activity, consentInformation and both callbacks,
 * then passes it with the activity through the zza.zza(activity).zzc().zze chain; any callback
 * happens only through that listener.
 */
package com.valtavo.lib.consent

import android.app.Activity
import com.google.android.gms.internal.consent_sdk.zza
import com.google.android.ump.ConsentInformation
import com.valtavo.lib.feature.settings.SettingsCallback

internal class AfterConsentInfoUpdatedCallback(
    private val activity: Activity,
    private val consentInformation: ConsentInformation,
    private val primaryCallback: SettingsCallback?,
    private val fallbackCallback: SettingsCallback?,
) : Runnable {
    override fun run() {
        val formCallback = PrivacyOptionsDismissListener(
            activity,
            consentInformation,
            primaryCallback,
            fallbackCallback,
        )
        zza.zza(activity)
            .zzc()
            .zze(activity, formCallback)
    }
}
