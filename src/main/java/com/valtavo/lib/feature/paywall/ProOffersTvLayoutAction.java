/*
 * Deferred layout tweaks for the pro offers screen, picked by mode and applied to target. Modes 0
 * to 4 treat target as a root View and set one child to View.GONE, which removes it
 * from layout. That child is the disclaimer in modes 0 and 2, the close button in modes 1 and 4,
 * and the close spacer in mode 3. Any other mode treats target as the ProOffersFragment and
 * enlarges each plan row.
 */
package com.valtavo.lib.feature.paywall;

import android.view.View;

import com.valtavo.lib.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class ProOffersTvLayoutAction implements Function0 {
    public final /* synthetic */ int mode;
    public final /* synthetic */ Object target;

    @Override
    public final Object invoke() {
        int i = mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                ((View) obj).findViewById(R.id.disclaimer).setVisibility(View.GONE);
                return Unit.INSTANCE;
            case 1:
                ((View) obj).findViewById(R.id.close_button).setVisibility(View.GONE);
                return Unit.INSTANCE;
            case 2:
                ((View) obj).findViewById(R.id.disclaimer).setVisibility(View.GONE);
                return Unit.INSTANCE;
            case 3:
                ((View) obj).findViewById(R.id.close_spacer).setVisibility(View.GONE);
                return Unit.INSTANCE;
            case 4:
                ((View) obj).findViewById(R.id.close_button).setVisibility(View.GONE);
                return Unit.INSTANCE;
            default:
                // The target must match the mode: a fragment passed to modes 0 to 4, or a View
                // passed here, fails its cast.
                ProOffersFragment proOffersFragment = (ProOffersFragment) obj;
                for (ProOffersFragment.PlanRow planRow : proOffersFragment.planRows) {
                    // Each row gets a 60 dp minimum height and 8 dp top and bottom padding,
                    // converted to pixels by dpToPx. Left and right padding keep their current
                    // values.
                    planRow.view.setMinimumHeight(proOffersFragment.dpToPx(60));
                    View view = planRow.view;
                    view.setPadding(view.getPaddingLeft(), proOffersFragment.dpToPx(8), view.getPaddingRight(), proOffersFragment.dpToPx(8));
                }
                return Unit.INSTANCE;
        }
    }

    public /* synthetic */ ProOffersTvLayoutAction(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }
}
