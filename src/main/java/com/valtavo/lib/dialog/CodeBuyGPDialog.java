package com.valtavo.lib.dialog;

import android.app.Activity;

/**
 * The CodeBuyDialog shown where Google Play is available (SettingClickListener).
 */
public class CodeBuyGPDialog extends CodeBuyDialog {
    public CodeBuyGPDialog(Activity activity, CodeBuyListener listener) {
        super(activity, listener);
    }
}
