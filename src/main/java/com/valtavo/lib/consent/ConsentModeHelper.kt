/*
 * Turns consent choices into stored preference flags and Firebase Analytics consent settings. init
 * must run first, because applyTcfConsent returns at once without appContext and applyConsent
 * returns at once without settings. applyTcfConsent builds a TcfConsentState from the IAB TCF keys
 * in the app's default-named SharedPreferences. It prefers a decoded TC string, falls back to the
 * purpose-consent string, and then passes the result to applyConsent. FirebaseAnalyticsHelper
 * reads the stored key_firebase_analytics_enabled flag before it logs events.
 */
package com.valtavo.lib.consent

import android.content.Context
import android.os.Build
import com.google.firebase.analytics.FirebaseAnalytics
import com.iabtcf.decoder.TCString
import com.valtavo.lib.SettingPreferences
import kotlin.jvm.JvmStatic

object ConsentModeHelper {

    /**
     * Opens the TCF preferences and reaches the FirebaseAnalytics instance; it stays null until
     * init.
     */
    @JvmField
    var appContext: Context? = null
    /**
     * Its prefs receive the consent flags; while it is null, applyConsent neither stores nor sends
     * anything.
     */
    @JvmField
    var settings: SettingPreferences? = null

    /** Keeps the context and settings that the consent calls below read, then applies stored TCF signals. */
    @JvmStatic
    fun init(context: Context, settingPreferences: SettingPreferences) {
        appContext = context
        settings = settingPreferences
        applyTcfConsent()
    }

    /** Сохранить флаги согласия в настройках и передать их в Firebase Analytics (Consent Mode). */
    @JvmStatic
    fun applyConsent(
        firebaseAnalyticsEnabled: Boolean,
        analyticsStorage: Boolean,
        adStorage: Boolean,
        adUserData: Boolean,
        adPersonalization: Boolean
    ) {
        val settingPreferences = settings ?: return
        val prefs = settingPreferences.prefs
        prefs.edit().putBoolean("key_firebase_analytics_enabled", firebaseAnalyticsEnabled).apply()
        prefs.edit().putBoolean("key_consent_analytics_storage", analyticsStorage).apply()
        prefs.edit().putBoolean("key_consent_ad_storage", adStorage).apply()
        prefs.edit().putBoolean("key_consent_ad_user_data", adUserData).apply()
        prefs.edit().putBoolean("key_consent_ad_personalization", adPersonalization).apply()
        // The configured flag is only ever set and never cleared, so a call with all four consent
        // flags false leaves an earlier true in place.
        if (analyticsStorage || adStorage || adUserData || adPersonalization) {
            prefs.edit().putBoolean("key_consent_configured", true).apply()
        }
        // The flags are already written at this point, so a missing context skips only the
        // Firebase update.
        val context = appContext ?: return
        // Any Throwable from the Firebase calls is swallowed, and the stored flags stay written.
        try {
            val instance = FirebaseAnalytics.getInstance(context)
            instance.setAnalyticsCollectionEnabled(firebaseAnalyticsEnabled)
            val denied = FirebaseAnalytics.ConsentStatus.DENIED
            val granted = FirebaseAnalytics.ConsentStatus.GRANTED
            instance.setConsent(
                mapOf(
                    FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to if (analyticsStorage) granted else denied,
                    FirebaseAnalytics.ConsentType.AD_STORAGE to if (adStorage) granted else denied,
                    FirebaseAnalytics.ConsentType.AD_USER_DATA to if (adUserData) granted else denied,
                    FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to if (adPersonalization) granted else denied
                )
            )
        } catch (e: Throwable) {
        }
    }

    /** Прочитать сигналы IAB TCF из SharedPreferences и применить режим согласия Firebase. */
    @JvmStatic
    fun applyTcfConsent() {
        val ctx = appContext ?: return
        var prefs = ctx.getSharedPreferences(ctx.packageName + "_preferences", Context.MODE_PRIVATE)
        if (!TcfConsentParser.hasStoredConsent(prefs)) {
            val fallbackPrefs = ctx.getSharedPreferences(ctx.packageName + "_preferences", Context.MODE_PRIVATE)
            if (TcfConsentParser.hasStoredConsent(fallbackPrefs)) {
                prefs = fallbackPrefs
            }
        }

        // A missing key or an unrecognised value type counts as GDPR applying. For example, Int 0
        // gives false, while String "1" or "true" gives true.
        val gdprApplies = if (prefs.contains("IABTCF_gdprApplies")) {
            when (val raw = prefs.all["IABTCF_gdprApplies"]) {
                is Int -> raw == 1
                is Long -> raw == 1L
                is Boolean -> raw
                is String -> raw == "1" || raw.equals("true", ignoreCase = true)
                else -> true
            }
        } else {
            true
        }

        val state: TcfConsentState = run {
            if (!gdprApplies) {
                // Вне GDPR: все согласия предоставлены
                return@run TcfConsentState(true, true, true, true, true)
            }

            val tcString = prefs.getString("IABTCF_TCString", null)?.trim().orEmpty()
            // A non-blank TC string is decoded only on API 26 and above. Below that, or if
            // decoding or parsing throws, the purpose-consent string is used instead.
            if (tcString.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    return@run TcfConsentParser.parseConsent(TCString.decode(tcString))
                } catch (e: Exception) {
                    // переходим к строке IABTCF_PurposeConsents
                }
            }

            // Запасной вариант: строка IABTCF_PurposeConsents
            val purposeConsents = prefs.getString("IABTCF_PurposeConsents", null)?.trim().orEmpty()
            if (purposeConsents.isNotEmpty()) {
                // Purpose 1 gates every flag here. Analytics also needs one of 8, 9 or 10, ad user
                // data needs 7, and personalization needs both 3 and 4. For example, consent to
                // purposes 1 and 7 only gives analytics false, ad storage true, ad user data true
                // and personalization false.
                val analytics = TcfConsentParser.isPurposeConsented(1, purposeConsents) &&
                    (TcfConsentParser.isPurposeConsented(8, purposeConsents) ||
                        TcfConsentParser.isPurposeConsented(9, purposeConsents) ||
                        TcfConsentParser.isPurposeConsented(10, purposeConsents))
                val adStorage = TcfConsentParser.isPurposeConsented(1, purposeConsents)
                val adUserData = TcfConsentParser.isPurposeConsented(1, purposeConsents) &&
                    TcfConsentParser.isPurposeConsented(7, purposeConsents)
                val adPersonalization = TcfConsentParser.isPurposeConsented(1, purposeConsents) &&
                    TcfConsentParser.isPurposeConsented(3, purposeConsents) &&
                    TcfConsentParser.isPurposeConsented(4, purposeConsents)
                // The analytics result fills both the first and the fifth constructor slots.
                TcfConsentState(analytics, adStorage, adUserData, adPersonalization, analytics)
            } else {
                // Нет данных TCF: все согласия отклонены
                TcfConsentState(false, false, false, false, false)
            }
        }

        // Every branch ends here, so each run with settings present rewrites all five stored flags
        // from the TCF data and replaces any choice saved earlier by a direct applyConsent call.
        applyConsent(
            state.firebaseAnalyticsEnabled,
            state.analyticsStorage,
            state.adStorage,
            state.adUserData,
            state.adPersonalization
        )
    }
}
