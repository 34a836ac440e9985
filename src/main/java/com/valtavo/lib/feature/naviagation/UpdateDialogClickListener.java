/*
 * Click handler for the UpdateAppDialog buttons. Mode 0 just dismisses the dialog, and any other
 * mode sends the user to get the update. A sideloaded install opens a fixed download address. A
 * store install opens a market URI for this app's package and, if no activity can handle that,
 * falls back to a web store page for the same package.
 */
package com.valtavo.lib.feature.naviagation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valtavo.lib.App;

public final /* synthetic */ class UpdateDialogClickListener implements View.OnClickListener {
    public final /* synthetic */ int mode;
    public final /* synthetic */ UpdateAppDialog dialog;

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        UpdateAppDialog updateAppDialog = this.dialog;
        switch (i) {
            case 0:
                updateAppDialog.dismiss();
                return;
            default:
                // The package name is read from the dialog's context at click time, so the URI
                // always names the installed app.
                Uri parse = App.sideloaded ? Uri.parse("https://downloads.example/apk") : Uri.parse("market://details?id=" + updateAppDialog.getContext().getPackageName());
                Intent intent = new Intent("android.intent.action.VIEW", parse);
                // Two extra flag sets are added to the first intent; the fallback intent carries
                // neither of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    updateAppDialog.getContext().startActivity(intent);
                    return;
                } catch (ActivityNotFoundException unused) {
                    // This second launch has no catch of its own, so if nothing handles it either,
                    // the ActivityNotFoundException propagates out of onClick.
                    updateAppDialog.getContext().startActivity(new Intent("android.intent.action.VIEW", App.sideloaded ? Uri.parse("https://downloads.example/apk") : Uri.parse("http://play.google.com/store/apps/details?id=" + updateAppDialog.getContext().getPackageName())));
                    return;
                }
        }
    }

    public /* synthetic */ UpdateDialogClickListener(UpdateAppDialog updateAppDialog, int i) {
        this.mode = i;
        this.dialog = updateAppDialog;
    }
}
