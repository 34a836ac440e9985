/*
 * Re-places the pro badges on every layout change, using the anchor's bottom as a reference. It
 * then measures the content view to see whether everything fits below the anchor. When animation
 * is on and the view is too short, a follow-up action is posted for the last visible child.
 */
package com.valtavo.lib.feature.paywall

import android.view.View
import android.widget.TextView

/**
 * Re-places the badges when the layout changes. When [animate] is set and the view is shorter than
 * the content below [anchor] needs, an action for the last visible entry of [childViews] is posted.
 */
internal class ProOffersBadgeListener(
    @JvmField val badges: ProBadges,
    @JvmField val animate: Boolean,
    @JvmField val anchor: View,
    @JvmField val measuredView: View,
    @JvmField val fragment: ProOffersFragment,
    @JvmField val childViews: ArrayList<View>,
    @JvmField val titleView: TextView,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t2: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        val anchorBottom = anchor.bottom
        badges.layoutBadges(v, animate, anchorBottom.toFloat())
        // Exact current width with unspecified height yields the content's natural height,
        // whatever height it is currently given.
        measuredView.measure(View.MeasureSpec.makeMeasureSpec(measuredView.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Height needed below the anchor, plus a 24dp gap.
        val scrollEnd = anchorBottom + measuredView.measuredHeight + v.paddingBottom + fragment.dpToPx(24)
        if (animate && v.height < scrollEnd) {
            // indexOfLast returns -1 when nothing is visible, and index 0 is also excluded, so
            // both cases post nothing.
            val targetIndex = childViews.indexOfLast { it.visibility == View.VISIBLE }
            // Posting defers the action until after the current layout pass.
            // The entry is hidden and the title text set again, so it is measured anew.
            if (targetIndex > 0) v.post {
                childViews[targetIndex].visibility = View.GONE
                titleView.text = titleView.text
            }
        }
    }
}
