/*
 * Holds the five consent flags produced by TcfConsentParser.parseConsent.
 */
package com.valtavo.lib.consent

data class TcfConsentState(
    val analyticsStorage: Boolean,
    val adStorage: Boolean,
    val adUserData: Boolean,
    val adPersonalization: Boolean,
    val firebaseAnalyticsEnabled: Boolean,
)
