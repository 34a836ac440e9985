package com.valtavo.lib.consent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

/**
 * CMP dismiss handler. Applies the consent mode via {@link ConsentModeHelper#applyTcfConsent()}
 * and then runs the supplied action, whatever the variant and whether or not the form reported an
 * error.
 */
public final class ConsentFormDismissHandler implements ConsentForm.OnConsentFormDismissedListener {

    public final int variant;
    public final Runnable action;

    public ConsentFormDismissHandler(
            @NonNull Runnable action, int variant) {
        this.variant = variant;
        this.action = action;
    }

    @Override
    public void onConsentFormDismissed(@Nullable FormError formError) {
        // Both branches do the same thing, so any variant value, including unknown ones, applies
        // consent and then runs the action.
        switch (variant) {
            case 0:
                // Consent mode is applied before the action runs, so the action sees the updated
                // consent state. A dismissal with a FormError still takes this path.
                ConsentModeHelper.applyTcfConsent();
                action.run();
                return;
            default:
                ConsentModeHelper.applyTcfConsent();
                action.run();
                return;
        }
    }
}
