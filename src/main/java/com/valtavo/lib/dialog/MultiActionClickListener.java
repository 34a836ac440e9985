/*
 * A single OnClickListener type, chosen by an action code, that changes the plan on a
 * ProManageFragment (the switch-plan button, action 2). The fragment and both arguments are stored
 * untyped and cast only when clicked, so each action must be built with matching types, or a
 * ClassCastException is thrown on the click.
 */
package com.valtavo.lib.dialog;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.valtavo.lib.feature.paywall.PaywallPlan;
import com.valtavo.lib.feature.paywall.ProManageFragment;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int action;
    public final Fragment fragment;
    public final Object argument1;
    public final Object argument2;

    public MultiActionClickListener(Fragment fragment, Object arg1, Object arg2, int action) {
        this.action = action;
        this.fragment = fragment;
        this.argument1 = arg1;
        this.argument2 = arg2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            // Codes 0 (EmergencyModeConnectedDialog.onTextOptionClick) and 1
            // (UnableToConnectServiceDialog.onToggleDetailsClick) served dialogs absent from this
            // version; they fall to the plan change like any other code.
            default:
                // argument1 is passed as the new plan and argument2 as the previous one.
                ProManageFragment fragment = (ProManageFragment) this.fragment;
                PaywallPlan plan = (PaywallPlan) this.argument1;
                PaywallPlan oldPlan = (PaywallPlan) this.argument2;
                fragment.changePlan(plan, oldPlan);
                return;
        }
    }
}
