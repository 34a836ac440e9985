/*
 * Lets the user type an activation key by hand. Activate passes a non-empty key to the
 * ManualListener and closes the dialog; an empty key only shows an error on the field. The close
 * button closes the dialog and tells the CloseListener. It cannot be cancelled otherwise.
 */
package com.valtavo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.valtavo.lib.R;

public class ManualActivationDialog extends Dialog {

    public interface ManualListener {
        void keyActivated(String key);
    }

    public interface CloseListener {
        void onClose();
    }

    private final ManualListener manualListener;
    private final CloseListener closeListener;

    public ManualActivationDialog(Context context, ManualListener manualListener, CloseListener closeListener) {
        super(context);
        this.manualListener = manualListener;
        this.closeListener = closeListener;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_manual_activation);

        EditText keyInput = findViewById(R.id.manual_key_input);
        findViewById(R.id.btn_manual_activate).setOnClickListener(v -> {
            String key = keyInput.getText().toString().trim();
            if (key.isEmpty()) {
                keyInput.setError(getContext().getString(R.string.manual_activation_empty_key));
                return;
            }
            dismiss();
            if (manualListener != null) {
                manualListener.keyActivated(key);
            }
        });
        findViewById(R.id.btn_manual_close).setOnClickListener(v -> {
            dismiss();
            if (closeListener != null) {
                closeListener.onClose();
            }
        });
    }
}
