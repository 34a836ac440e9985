package com.valtavo.lib.feature.settings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.valtavo.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The privacy screen (opened from settings): consent switches and the consent form's TCF signals. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences settings() {
        return app.getSharedPreferences("preference_setting", Context.MODE_PRIVATE);
    }

    /** Where a consent management platform stores its IAB TCF signals. */
    private SharedPreferences cmp() {
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static boolean on(PrivacySettingsActivity activity, int row) {
        return ((SwitchCompat) activity.findViewById(row).findViewById(R.id.switch_widget)).isChecked();
    }

    private static void tap(PrivacySettingsActivity activity, int row) {
        activity.findViewById(row).findViewById(R.id.switch_widget).performClick();
    }

    @Test
    public void switchesStoreTheConsentFlags() {
        // The app start found no consent platform data and stored every consent as denied.
        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        assertFalse(on(activity, R.id.row_analytics));
        assertFalse(on(activity, R.id.row_ad_storage));
        assertFalse(settings().getBoolean("key_consent_configured", false));

        tap(activity, R.id.row_ad_storage);
        assertTrue(settings().getBoolean("key_consent_ad_storage", false));
        assertTrue(settings().getBoolean("key_consent_configured", false));
        assertFalse(settings().getBoolean("key_consent_ad_personalization", true));

        tap(activity, R.id.row_analytics);
        assertTrue(settings().getBoolean("key_firebase_analytics_enabled", false));
        assertTrue(settings().getBoolean("key_consent_ad_storage", false));

        // The screen opens again with what was stored.
        PrivacySettingsActivity again = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        assertTrue(on(again, R.id.row_analytics));
        assertTrue(on(again, R.id.row_ad_storage));
        assertFalse(on(again, R.id.row_ad_user_data));
    }

    @Test
    public void manageConsentTakesTheFlagsFromTheTcString() {
        // Purposes 1, 3, 4, 7 and 8 with vendor 755 (Google) consented.
        cmp().edit().putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_TCString", tcString(Set.of(1, 3, 4, 7, 8), Set.of(755))).commit();
        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.privacyOptionsButton.getVisibility());

        activity.privacyOptionsButton.performClick();

        assertTrue(settings().getBoolean("key_consent_analytics_storage", false));
        assertTrue(settings().getBoolean("key_consent_ad_storage", false));
        assertTrue(settings().getBoolean("key_consent_ad_user_data", false));
        assertTrue(settings().getBoolean("key_consent_ad_personalization", false));
        assertTrue(on(activity, R.id.row_ad_personalization));
        assertTrue(on(activity, R.id.row_analytics_storage));
    }

    @Test
    public void tcfSignalsDecideEachFlag() {
        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();

        // Without vendor 755 no ad flag is granted; analytics needs purpose 1 with 8, 9 or 10.
        cmp().edit().putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_TCString", tcString(Set.of(1, 3, 4, 7, 9), Set.of(1, 2))).commit();
        activity.privacyOptionsButton.performClick();
        assertTrue(settings().getBoolean("key_consent_analytics_storage", false));
        assertTrue(settings().getBoolean("key_firebase_analytics_enabled", false));
        assertFalse(settings().getBoolean("key_consent_ad_storage", true));
        assertFalse(settings().getBoolean("key_consent_ad_personalization", true));

        // A TC string that does not decode falls back to the purpose string.
        cmp().edit().putString("IABTCF_TCString", "not-a-tc-string")
                .putString("IABTCF_PurposeConsents", "1000001000").commit();
        activity.privacyOptionsButton.performClick();
        assertFalse(settings().getBoolean("key_consent_analytics_storage", true));
        assertTrue(settings().getBoolean("key_consent_ad_storage", false));
        assertTrue(settings().getBoolean("key_consent_ad_user_data", false));
        assertFalse(settings().getBoolean("key_consent_ad_personalization", true));

        // Outside the GDPR everything is granted.
        cmp().edit().putInt("IABTCF_gdprApplies", 0).commit();
        activity.privacyOptionsButton.performClick();
        assertTrue(settings().getBoolean("key_consent_analytics_storage", false));
        assertTrue(settings().getBoolean("key_consent_ad_personalization", false));

        // No TCF data at all: everything is denied.
        cmp().edit().clear().commit();
        activity.privacyOptionsButton.performClick();
        assertFalse(settings().getBoolean("key_firebase_analytics_enabled", true));
        assertFalse(settings().getBoolean("key_consent_ad_storage", true));
        assertFalse(on(activity, R.id.row_analytics));
    }

    /** An IAB TCF v2 core string with the given purpose and vendor consents (bit fields). */
    private static String tcString(Set<Integer> purposes, Set<Integer> vendors) {
        StringBuilder bits = new StringBuilder();
        long now = System.currentTimeMillis() / 100;
        put(bits, 2, 6);          // version
        put(bits, now, 36);       // created
        put(bits, now, 36);       // last updated
        put(bits, 7, 12);         // CMP id
        put(bits, 1, 12);         // CMP version
        put(bits, 1, 6);          // consent screen
        put(bits, 4, 6);          // language "EN"
        put(bits, 13, 6);
        put(bits, 100, 12);       // vendor list version
        put(bits, 4, 6);          // policy version
        put(bits, 0, 1);          // service specific
        put(bits, 0, 1);          // non-standard texts
        put(bits, 0, 12);         // special feature opt-ins
        for (int p = 1; p <= 24; p++) put(bits, purposes.contains(p) ? 1 : 0, 1);
        put(bits, 0, 24);         // legitimate interests
        put(bits, 0, 1);          // purpose one treatment
        put(bits, 3, 6);          // publisher country "DE"
        put(bits, 4, 6);
        int maxVendor = 0;
        for (int v : vendors) maxVendor = Math.max(maxVendor, v);
        put(bits, maxVendor, 16);
        put(bits, 0, 1);          // bit field
        for (int v = 1; v <= maxVendor; v++) put(bits, vendors.contains(v) ? 1 : 0, 1);
        put(bits, 0, 16);         // no vendor legitimate interests
        put(bits, 0, 1);
        put(bits, 0, 12);         // no publisher restrictions
        while (bits.length() % 8 != 0) bits.append('0');
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static void put(StringBuilder bits, long value, int width) {
        for (int i = width - 1; i >= 0; i--) bits.append((value >> i) & 1);
    }
}
