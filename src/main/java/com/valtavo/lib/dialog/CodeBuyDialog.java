package com.valtavo.lib.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.valtavo.lib.R;

/**
 * Offers to get PRO with an activation code; "enter code" hands over to the listener.
 */
public class CodeBuyDialog extends AlertDialog {
    public interface CodeBuyListener {
        void openCodeActivation();
    }

    public CodeBuyDialog(Activity activity, CodeBuyListener listener) {
        super(activity);
        setMessage(activity.getString(R.string.code_buy_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.code_enter), (dialog, which) -> listener.openCodeActivation());
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
    }
}
