// Stand-in for the Google User Messaging Platform SDK (not served by any registry):
// consent is obtained and every form is dismissed at once with no error. The consent status is
// kept in the app's SharedPreferences, as the real SDK keeps it across launches.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unlike the real SDK, nothing here contacts a server. Each update stores OBTAINED, a form always
 * loads successfully on the calling thread, and every form shows nothing. Each
 * getConsentInformation call returns a new object, but all of them share state through the stored
 * preference. Privacy options report REQUIRED only when the status is OBTAINED, and UNKNOWN
 * otherwise.
 */
public final class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final String PREFS = "com.google.android.ump.stand_in";
    private static final String KEY_STATUS = "consent_status";

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StoredConsentInformation(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    public static void loadConsentForm(Context context,
                                       OnConsentFormLoadSuccessListener onConsentFormLoadSuccessListener,
                                       OnConsentFormLoadFailureListener onConsentFormLoadFailureListener) {
        onConsentFormLoadSuccessListener.onConsentFormLoadSuccess(new ImmediateConsentForm());
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        new ImmediateConsentForm().show(activity, onConsentFormDismissedListener);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static final class ImmediateConsentForm implements ConsentForm {
        @Override
        public void show(Activity activity, OnConsentFormDismissedListener onConsentFormDismissedListener) {
            prefs(activity).edit().putInt(KEY_STATUS, ConsentInformation.ConsentStatus.OBTAINED).apply();
            onConsentFormDismissedListener.onConsentFormDismissed(null);
        }
    }

    private static final class StoredConsentInformation implements ConsentInformation {
        private final Context context;

        StoredConsentInformation(Context context) {
            this.context = context;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
                                             OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
            prefs(context).edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
            onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess();
        }

        @Override
        public int getConsentStatus() {
            return prefs(context).getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
        }

        @Override
        public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return getConsentStatus() != ConsentStatus.UNKNOWN;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return getConsentStatus() == ConsentStatus.OBTAINED
                    ? PrivacyOptionsRequirementStatus.REQUIRED
                    : PrivacyOptionsRequirementStatus.UNKNOWN;
        }
    }
}
