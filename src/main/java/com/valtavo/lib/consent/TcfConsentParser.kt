/*
 * Turns stored or decoded TCF data into consent flags: hasStoredConsent checks SharedPreferences,
 * parseConsent maps a TCString to a TcfConsentState, and isPurposeConsented reads one digit of a
 * purpose string.
 */
package com.valtavo.lib.consent

import android.content.SharedPreferences
import com.iabtcf.decoder.TCString

/** Reads IAB TCF consent state from SharedPreferences written by the CMP (prefix `IABTCF_`). */
object TcfConsentParser {

    /**
     * The gdprApplies key counts when present, whatever its value; the two strings count only when
     * non-blank.
     */
    fun hasStoredConsent(prefs: SharedPreferences): Boolean =
        (prefs.getString("IABTCF_TCString", null)?.isNotBlank() == true) ||
            (prefs.getString("IABTCF_PurposeConsents", null)?.isNotBlank() == true) ||
            prefs.contains("IABTCF_gdprApplies")

    fun parseConsent(tcString: TCString): TcfConsentState {
        val purposes = tcString.getPurposesConsent()
        val vendorConsented755 = tcString.getVendorConsent().contains(755)
        val analyticsConsented = purposes.contains(1) &&
            (purposes.contains(8) || purposes.contains(9) || purposes.contains(10))

        // Every ad flag needs purpose 1 and vendorConsented755; analytics needs purpose 1 plus any
        // of 8, 9 or 10, and firebaseAnalyticsEnabled copies it.
        return TcfConsentState(
            analyticsStorage = analyticsConsented,
            adStorage = purposes.contains(1) && vendorConsented755,
            adUserData = purposes.contains(1) && purposes.contains(7) && vendorConsented755,
            adPersonalization = purposes.contains(1) && purposes.contains(3) && purposes.contains(4) && vendorConsented755,
            firebaseAnalyticsEnabled = analyticsConsented,
        )
    }

    fun isPurposeConsented(purpose: Int, purposeConsents: String): Boolean {
        // Purposes are 1-based: with "0101", purpose 2 reads index 1 and gives true, while purpose
        // 0 or 5 falls outside the indices and gives false.
        val index = purpose - 1
        return index in purposeConsents.indices && purposeConsents[index] == '1'
    }
}
