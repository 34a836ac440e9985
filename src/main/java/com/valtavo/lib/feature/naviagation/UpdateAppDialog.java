/*
 * Tells the user that this version is below the minimum the service accepts. Update opens the
 * download page or the store listing, Later closes the dialog (both through
 * UpdateDialogClickListener). A dialog that is not cancelable is a forced update: it has no Later
 * button and Back does not close it.
 */
package com.valtavo.lib.feature.naviagation;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valtavo.lib.R;

public class UpdateAppDialog extends Dialog {

    private final boolean cancelable;

    public UpdateAppDialog(Context context, boolean cancelable) {
        super(context);
        this.cancelable = cancelable;
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_app);

        View later = findViewById(R.id.btn_update_later);
        later.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        later.setOnClickListener(new UpdateDialogClickListener(this, 0));
        findViewById(R.id.btn_update_now).setOnClickListener(new UpdateDialogClickListener(this, 1));
    }
}
