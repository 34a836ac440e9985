/*
 * Shown when the pro (subscription) check could not be completed. The user can go on with the free
 * version, ask to check again (only offered when a listener for it is set) or contact support.
 * Free and check-again close the dialog before their listener runs. It cannot be cancelled, so
 * the caller always hears one of those two choices.
 */
package com.valtavo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valtavo.lib.R;
import com.valtavo.lib.SettingPreferences;

public class ErrorProDialog extends Dialog {

    public interface FreeVersionListener {
        void onFree();
    }

    public interface ContactSupportListener {
        void onContact();
    }

    public interface CheckAgainListener {
        void onCheckAgain();
    }

    public final SettingPreferences settingPreferences;
    /** The caller's screen: 3 from the splash check, 0 from the dashboard. */
    public final int mode;

    private FreeVersionListener freeVersionListener;
    private ContactSupportListener contactSupportListener;
    private CheckAgainListener checkAgainListener;

    public ErrorProDialog(Context context, SettingPreferences settingPreferences, int mode) {
        super(context);
        this.settingPreferences = settingPreferences;
        this.mode = mode;
        setCancelable(false);
    }

    public void setFreeVersionListener(FreeVersionListener listener) {
        this.freeVersionListener = listener;
    }

    public void setContactSupportListener(ContactSupportListener listener) {
        this.contactSupportListener = listener;
    }

    public void setCheckAgainListener(CheckAgainListener listener) {
        this.checkAgainListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_error_pro);

        findViewById(R.id.btn_pro_error_free).setOnClickListener(v -> {
            dismiss();
            if (freeVersionListener != null) {
                freeVersionListener.onFree();
            }
        });

        View checkAgain = findViewById(R.id.btn_pro_error_check_again);
        checkAgain.setVisibility(checkAgainListener != null ? View.VISIBLE : View.GONE);
        checkAgain.setOnClickListener(v -> {
            dismiss();
            if (checkAgainListener != null) {
                checkAgainListener.onCheckAgain();
            }
        });

        // Contact keeps the dialog open, so the user can still choose one of the other options.
        findViewById(R.id.btn_pro_error_contact).setOnClickListener(v -> {
            if (contactSupportListener != null) {
                contactSupportListener.onContact();
            }
        });
    }
}
