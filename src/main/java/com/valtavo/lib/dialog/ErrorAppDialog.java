/*
 * Title and details wait in fields and are copied into the views only in onCreate, which runs
 * once, on the first show. They must therefore be set before the dialog is shown, and a later
 * setter call leaves the views unchanged. Restart is the single way out of the dialog.
 */
package com.valtavo.lib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.valtavo.lib.R;
import com.valtavo.lib.SettingPreferences;

/**
 * An error the app cannot get past by itself (e.g. no server list could be loaded): a title, the
 * details and a restart button, which dismisses and hands over to the restart listener.
 */
public class ErrorAppDialog extends Dialog {

    public interface RestartListener {
        void onRestart();
    }

    public final SettingPreferences settingPreferences;
    private String errorTitle = "";
    private String errorDetails = "";
    private RestartListener restartListener;

    public ErrorAppDialog(Activity activity, SettingPreferences settingPreferences) {
        super(activity);
        this.settingPreferences = settingPreferences;
        // Back and outside taps do nothing, so the restart button is the only way the dialog
        // closes.
        setCancelable(false);
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public void setRestartListener(RestartListener restartListener) {
        this.restartListener = restartListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_error_app);
        ((TextView) findViewById(R.id.errorAppTitle)).setText(errorTitle);
        ((TextView) findViewById(R.id.errorAppDetails)).setText(errorDetails);
        // The dialog is dismissed first. With no restart listener set, the button only closes the
        // dialog.
        findViewById(R.id.errorAppRestart).setOnClickListener(v -> {
            dismiss();
            if (restartListener != null) {
                restartListener.onRestart();
            }
        });
    }
}
