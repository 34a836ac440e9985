package com.valtavo.lib.view;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.valtavo.lib.R;

/**
 * Tells the user that the chosen server is PRO; the subclass (ProServerDialog) adds the
 * choices.
 */
public class ProSelectedDialog extends AlertDialog {
    public ProSelectedDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.pro_server_message));
    }
}
