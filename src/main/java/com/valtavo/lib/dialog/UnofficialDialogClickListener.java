/*
 * Click listener that UnofficialDialog.onCreate attaches to its four views. The action index picks
 * the bridge to call: 0 APK page, 1 store page, 2 skip, and any other value close. The dialog
 * reference lives as long as the view holding this listener.
 */
package com.valtavo.lib.dialog;

import android.view.View;

public final class UnofficialDialogClickListener implements View.OnClickListener {
    public final int action;
    public final UnofficialDialog dialog;

    public UnofficialDialogClickListener(UnofficialDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                UnofficialDialog.onDownloadApkClick(this.dialog, view);
                return;
            case 1:
                UnofficialDialog.onDownloadGooglePlayClick(this.dialog, view);
                return;
            case 2:
                UnofficialDialog.onSkipClick(this.dialog, view);
                return;
            default:
                UnofficialDialog.onCloseClick(this.dialog, view);
                return;
        }
    }
}
