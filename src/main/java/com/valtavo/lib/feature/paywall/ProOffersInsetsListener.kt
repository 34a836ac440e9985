/*
 * Spreads the window's safe insets over the pro-offers layout each time insets are dispatched. The
 * header and top content always take the top and left insets. In FULL mode with a first row, the
 * footer and bottom bar are overlapped by 24dp. When tabletRow is null, content is centred by
 * padding derived from the screen width. Otherwise fixed dimension resources are used and
 * tabletRow takes the top, right and bottom insets. Several views are dereferenced with !!, so the
 * matching branch requires them.
 */
package com.valtavo.lib.feature.paywall

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.valtavo.lib.R
import com.valtavo.lib.util.SafeInsets

/**
 * Applies the window insets to the pro-offers layout. Without [tabletRow] the content is centered
 * within the screen width; with it the tablet dimensions are used and [tabletRow] is padded.
 */
internal class ProOffersInsetsListener(
    @JvmField val headerView: View,
    @JvmField val topContent: View?,
    @JvmField val baseTopPadding: Int,
    @JvmField val fragment: ProOffersFragment,
    @JvmField val firstRow: View?,
    @JvmField val footerView: View?,
    @JvmField val bottomBar: View?,
    @JvmField val tabletRow: View?,
    @JvmField val secondaryView: View?,
    @JvmField val scrollView: View?,
    @JvmField val contentContainer: View?,
    @JvmField val extraView: View?,
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val safe = SafeInsets.getInsets(insets, true)
        val bottom = safe.bottom
        val top = safe.top
        val left = safe.left
        (headerView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = top
            marginStart = left
            headerView.layoutParams = this
        }
        // Left padding becomes the left inset and top padding becomes baseTopPadding plus the top
        // inset; right and bottom padding are kept.
        topContent!!.setPadding(left, baseTopPadding + top, topContent.paddingRight, topContent.paddingBottom)
        // FULL mode: pad the footer by 24dp and pull the bottom bar up by the same amount.
        if (fragment.mode == PaywallMode.FULL && firstRow != null) {
            val lift = fragment.dpToPx(24)
            // Requires footerView and bottomBar whenever FULL mode meets a non-null firstRow.
            footerView!!.setPadding(footerView.paddingLeft, footerView.paddingTop, footerView.paddingRight, lift)
            (bottomBar!!.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = -lift
                bottomBar.layoutParams = this
            }
        }
        // Screen width in dp times density gives pixels, e.g. 960dp at density 2.0 is 1920.
        val widthPx = (fragment.resources.configuration.screenWidthDp * fragment.resources.displayMetrics.density).toInt()
        if (tabletRow == null) {
            val inset = fragment.resources.getDimensionPixelSize(R.dimen.paywall_content_inset)
            // Example: width 1920 and inset 1200 give (1920 - 1200) / 2 = 360; width 1080 with
            // inset 1200 gives -60, so the 16dp floor applies instead.
            val pad = maxOf(fragment.dpToPx(16), (widthPx - inset) / 2)
            for (l in listOfNotNull(firstRow, secondaryView)) {
                ProOffersFragment.setHorizontalMargins(l, pad, pad)
            }
            // A horizontal scroller loses its margins and takes pad as padding, so its viewport
            // spans the full width while its content starts pad from each edge.
            if (scrollView is HorizontalScrollView) {
                ProOffersFragment.setHorizontalMargins(scrollView, 0, 0)
                scrollView.setPadding(pad, scrollView.paddingTop, pad, scrollView.paddingBottom)
            } else if (scrollView != null) {
                ProOffersFragment.setHorizontalMargins(scrollView, pad, pad)
            }
            contentContainer!!.setPadding(pad, contentContainer.paddingTop, pad, contentContainer.paddingBottom)
            extraView?.setPadding(pad, extraView.paddingTop, pad, extraView.paddingBottom)
            // Bottom padding is 16dp plus the bottom inset; the other sides are kept.
            bottomBar!!.setPadding(bottomBar.paddingLeft, bottomBar.paddingTop, bottomBar.paddingRight, fragment.dpToPx(16) + bottom)
        } else {
            val pad = fragment.dpToPx(16)
            val textInset = fragment.resources.getDimensionPixelSize(R.dimen.paywall_text_inset)
            contentContainer!!.setPadding(textInset, contentContainer.paddingTop, textInset, contentContainer.paddingBottom)
            if (firstRow != null) {
                // The left inset is added only to the second margin value.
                ProOffersFragment.setHorizontalMargins(firstRow, pad, pad + left)
            }
            // The scroll view is adjusted only when its direct parent is the bottom bar.
            if (scrollView?.parent == bottomBar) {
                ProOffersFragment.setHorizontalMargins(scrollView!!, 0, pad + left)
            }
            extraView?.setPadding(pad + left, extraView.paddingTop, pad, extraView.paddingBottom)
            val tvNavGap = fragment.resources.getDimensionPixelSize(R.dimen.paywall_tv_nav_gap)
            bottomBar!!.setPadding(bottomBar.paddingLeft, bottomBar.paddingTop, bottomBar.paddingRight, tvNavGap + bottom)
            // Start padding comes from a dimension resource, top and bottom come from the insets,
            // and end padding is a dimension resource plus the right inset.
            tabletRow.setPadding(fragment.resources.getDimensionPixelSize(R.dimen.paywall_tv_start_inset), top, fragment.resources.getDimensionPixelSize(R.dimen.paywall_tv_end_inset) + safe.right, bottom)
        }
        // The insets are returned unchanged, not consumed.
        return insets
    }
}
