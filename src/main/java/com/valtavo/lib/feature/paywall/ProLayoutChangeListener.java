/*
 * Layout change listener shared by ProManageFragment (mode 0) and ProOffersFragment (other modes)
 * that reacts only to a change in width. It compares right minus left of the new bounds with the
 * old bounds and, when they differ, calls ViewCompat.requestApplyInsets on the view.
 */
package com.valtavo.lib.feature.paywall;

import android.view.View;

import androidx.core.view.ViewCompat;

public final /* synthetic */ class ProLayoutChangeListener implements View.OnLayoutChangeListener {
    public final /* synthetic */ int mode;

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        switch (this.mode) {
            case 0:
                // Example: old bounds 0..1080 and new bounds 0..720 differ, so the call is made. A
                // change only in height, or a move that keeps the width, is ignored.
                if (i3 - i != i7 - i5) {
                    ViewCompat.requestApplyInsets(view);
                    return;
                }
                return;
            default:
                if (i3 - i != i7 - i5) {
                    ViewCompat.requestApplyInsets(view);
                    return;
                }
                return;
        }
    }

    public /* synthetic */ ProLayoutChangeListener(int i) {
        this.mode = i;
    }
}
