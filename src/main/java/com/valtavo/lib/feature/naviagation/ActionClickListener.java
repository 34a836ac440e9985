/*
 * Routes a click to a NavigationActivity action chosen by the integer kind fixed at construction.
 * The actions are opening the drawer, popping the back stack, forwarding to the presenter's
 * primary or secondary action, or handing the view back to the activity. The same object also acts
 * as a code-buy listener that sends the user to the presenter's code activation.
 */
package com.valtavo.lib.feature.naviagation;

import android.view.View;

import androidx.core.view.GravityCompat;

import com.valtavo.lib.dialog.CodeBuyDialog;

public final class ActionClickListener implements View.OnClickListener, CodeBuyDialog.CodeBuyListener {
    public final int kind;
    public final NavigationActivity activity;
    public ActionClickListener(NavigationActivity activity, int kind) {
        this.kind=kind;
        this.activity=activity;
    }
    @Override
    public final void onClick(View v) {
        // Kinds outside 0 to 6 fall to the presenter's primary action, so kind 2 and any unknown
        // kind behave the same.
        switch (this.kind) {
            case 0:
                NavigationActivity activity = this.activity;
                activity.drawerLayout.openDrawer(GravityCompat.START);
                // After the drawer opens, focus moves to the selected navigation item if one is
                // recorded; when none is, the drawer opens without moving focus.
                View view = activity.selectedNavItem;
                if (view != null) {
                    view.requestFocus();
                    return;
                }
                return;
            case 1:
                NavigationActivity activity2 = this.activity;
                activity2.getSupportFragmentManager().popBackStack();
                return;
            case 2:
                this.activity.presenter.onPrimaryAction();
                return;
            case 3:
                this.activity.presenter.onSecondaryAction();
                return;
            case 4:
                this.activity.drawerLayout.openDrawer(GravityCompat.START);
                return;
            case 5:
                NavigationActivity activity3 = this.activity;
                activity3.onActionButtonClick();
                return;
            case 6:
                this.activity.onClick(v);
                return;
            default:
                this.activity.presenter.onPrimaryAction();
        }
    }

    // The code-buy dialogs of the settings screen (kinds 7 and 8) hand over to code activation.
    @Override
    public void openCodeActivation() {
        this.activity.presenter.openCodeActivation();
    }
}
