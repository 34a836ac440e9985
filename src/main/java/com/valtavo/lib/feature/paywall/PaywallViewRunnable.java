/*
 * View tasks posted for the paywall screens, selected by mode. Mode 0 asks the view for a new
 * layout pass, and mode 1 and the default scroll it back to its origin. Mode 2 chooses which
 * plan-management button receives focus, trying the candidates in a fixed order. The order is the
 * alternate switch button, then the switch button inside the first alternate-plan row, then the
 * first of manage or cancel that is both shown and focusable.
 */
package com.valtavo.lib.feature.paywall;

import android.view.View;
import android.view.ViewGroup;

import com.valtavo.lib.R;

public final /* synthetic */ class PaywallViewRunnable implements Runnable {
    public final /* synthetic */ int mode;
    public final /* synthetic */ View view;

    @Override
    public final void run() {
        int i = mode;
        View view = this.view;
        switch (i) {
            case 0:
                view.requestLayout();
                return;
            case 1:
                view.scrollTo(0, 0);
                return;
            case 2:
                // container_alt_plans must be a ViewGroup. An empty container gives a null first
                // child, and the inner switch button is then skipped.
                View childAt = ((ViewGroup) view.findViewById(R.id.container_alt_plans)).getChildAt(0);
                View findViewById = childAt != null ? childAt.findViewById(R.id.btn_switch_plan) : null;
                // btn_switch_plan_alt is used without a null check, so it must exist under this
                // view.
                View findViewById2 = view.findViewById(R.id.btn_switch_plan_alt);
                if (findViewById2.isShown()) {
                    findViewById2.requestFocus();
                    return;
                }
                if (findViewById != null && findViewById.isShown()) {
                    findViewById.requestFocus();
                    return;
                }
                int[] iArr = {R.id.btn_manage, R.id.btn_cancel};
                // The two ids are mapped to views; ids missing from the layout are skipped.
                // First candidate that is visible and focusable
                View found = null;
                // Example: if btn_manage is hidden and btn_cancel is shown and focusable, the loop
                // skips the first and picks btn_cancel. If neither qualifies, found stays null and
                // nothing gets focus.
                for (int id : iArr) {
                    View view2 = view.findViewById(id);
                    if (view2 != null && view2.isShown() && view2.isFocusable()) {
                        found = view2;
                        break;
                    }
                }
                if (found != null) {
                    found.requestFocus();
                    return;
                }
                return;
            default:
                view.scrollTo(0, 0);
                return;
        }
    }

    public /* synthetic */ PaywallViewRunnable(View view, int i) {
        this.mode = i;
        this.view = view;
    }
}
