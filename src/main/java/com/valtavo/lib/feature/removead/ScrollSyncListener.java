/*
 * Follows the horizontal scroll of the subscription cards and lights the plan indicator (1 to 3)
 * of the card the scroll position is nearest to.
 */
package com.valtavo.lib.feature.removead;

import android.view.View;
import android.widget.HorizontalScrollView;

public final class ScrollSyncListener implements View.OnScrollChangeListener {
    public final RemoveAdFragment fragment;
    public final HorizontalScrollView scrollView;
    public final View rootView;

    public ScrollSyncListener(RemoveAdFragment fragment, HorizontalScrollView scrollView, View rootView) {
        this.fragment = fragment;
        this.scrollView = scrollView;
        this.rootView = rootView;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (!fragment.isFragmentReady() || scrollView.getChildCount() == 0) {
            return;
        }
        // Example: content 1000 px wide in a 400 px view scrolls over 600 px; scrollX 310 is
        // about half way, so the middle card (2) is selected.
        int range = scrollView.getChildAt(0).getWidth() - scrollView.getWidth();
        int position = range <= 0 ? 1 : 1 + Math.round(2f * Math.min(scrollX, range) / range);
        RemoveAdFragment.highlightSelectedPlan(rootView, position);
    }
}
