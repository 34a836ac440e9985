/*
 * The TV form of ManualActivationDialog: the same key field and Activate button, no close button
 * (the remote's Back key cancels the dialog).
 */
package com.valtavo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.valtavo.lib.R;

public class ManualActivationDialogTV extends Dialog {

    public interface ManualListener {
        void keyActivated(String key);
    }

    private final ManualListener manualListener;

    public ManualActivationDialogTV(Context context, ManualListener manualListener) {
        super(context);
        this.manualListener = manualListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_manual_activation);

        // The phone layout is reused with its close button hidden. GONE also takes the button out
        // of the focus order, so the remote cannot land on it.
        findViewById(R.id.btn_manual_close).setVisibility(View.GONE);
        EditText keyInput = findViewById(R.id.manual_key_input);
        findViewById(R.id.btn_manual_activate).setOnClickListener(v -> {
            // Trimming makes a key of only spaces count as empty, and the listener gets the
            // trimmed key.
            String key = keyInput.getText().toString().trim();
            // An empty key shows an error on the field and keeps the dialog open, so the user can
            // type again.
            if (key.isEmpty()) {
                keyInput.setError(getContext().getString(R.string.manual_activation_empty_key));
                return;
            }
            dismiss();
            if (manualListener != null) {
                manualListener.keyActivated(key);
            }
        });
        // Focus is put on the key field last, after the buttons are wired, so the remote starts
        // there.
        keyInput.requestFocus();
    }
}
