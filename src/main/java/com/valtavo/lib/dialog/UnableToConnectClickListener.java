/*
 * Click listener for UnableToConnectServiceDialog that maps an action index to one of the dialog's
 * static handlers: 0 primary, 1 secondary, 2 tertiary. The clicked view is passed through
 * unchanged.
 */
package com.valtavo.lib.dialog;

import android.view.View;

public final class UnableToConnectClickListener implements View.OnClickListener {
    public final int action;
    public final UnableToConnectServiceDialog dialog;

    public UnableToConnectClickListener(UnableToConnectServiceDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                UnableToConnectServiceDialog.onPrimaryClick(this.dialog, view);
                return;
            case 1:
                UnableToConnectServiceDialog.onSecondaryClick(this.dialog, view);
                return;
            case 2:
                UnableToConnectServiceDialog.onTertiaryClick(this.dialog, view);
                return;
            // Every code outside 0–2, negatives included, routes to dismiss.
            default:
                UnableToConnectServiceDialog.onDismissClick(this.dialog, view);
                return;
        }
    }
}
