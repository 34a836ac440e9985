package com.valtavo.lib.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.valtavo.lib.consent.ConsentModeHelper
import java.util.concurrent.atomic.AtomicReference

/**
 * Отправка событий в Firebase Analytics с префиксом alt_ с учётом настройки согласия.
 */
object FirebaseAnalyticsHelper {

    @JvmField
    val appContext = AtomicReference<Context?>(null)
    /**
     * Held for callers; nothing in this object reads or writes it.
     */
    @JvmField
    val lastTimestamp = AtomicReference<Long?>(null)

    /**
     * Отправить событие Firebase Analytics с префиксом alt_ (имя обрезается до 40 символов)
     * и опциональными параметрами. Ничего не отправляет, если аналитика Firebase отключена.
     */
    @JvmStatic
    fun logAltEvent(bundle: Bundle?, eventName: String) {
        val settings = ConsentModeHelper.settings
        // A missing settings object does not block sending; only an explicit false stored under
        // this key does, and an unset key counts as enabled.
        if (settings != null && !settings.prefs.getBoolean("key_firebase_analytics_enabled", true)) return
        val context = appContext.get() ?: return
        val instance = runCatching { FirebaseAnalytics.getInstance(context) }.getOrNull() ?: return
        // The prefix is counted in the limit: a 45-character event name becomes "alt_" plus its
        // first 36 characters.
        val altName = "alt_$eventName".take(40)
        runCatching {
            // An empty bundle is sent as null, so events without parameters all go out the same
            // way.
            if (bundle != null && !bundle.isEmpty) instance.logEvent(altName, bundle)
            else instance.logEvent(altName, null)
        }
    }
}
