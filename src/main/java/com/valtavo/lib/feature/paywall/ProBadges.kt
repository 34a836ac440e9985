/*
 * Places the PRO badge image over the plan button: its bottom sits on the button's top edge, at
 * the button's end, and never above a given anchor line. When ProBadgeHitTest finds that the badge would cover
 * the button text, the smaller secondary badge is shown instead. Badges show only while an offer
 * is selected.
 */
package com.valtavo.lib.feature.paywall

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class ProBadges(
    @JvmField val imageView: ImageView?,
    @JvmField val secondary: ImageView?,
    @JvmField val anchor: TextView?,
    @JvmField val tag: Any?
) {
    fun layoutBadges(root: View, selected: Boolean) = layoutBadges(root, selected, 0f)

    /** As above, but the badge is never placed above [anchorBottom] (root coordinates). */
    fun layoutBadges(root: View, selected: Boolean, anchorBottom: Float) {
        val badge = imageView
        val button = anchor
        val bounds = button?.let { boundsIn(root, it) }
        if (!selected || badge == null || button == null || bounds == null || bounds.width() == 0 || badge.width == 0) {
            hide()
            return
        }
        val badgeTop = maxOf(bounds.top - badge.height.toFloat(), anchorBottom)
        // The badge may reach down over the first text line of the button. The limit is measured
        // from the badge's left edge, where the badge outline starts.
        val layout = button.layout
        val textRight = bounds.left + button.totalPaddingLeft + (layout?.getLineRight(0) ?: 0f)
        val textTop = (bounds.top + button.totalPaddingTop).toFloat()
        val limit = textRight - (bounds.right - badge.width)
        val paths = arrayListOf(floatArrayOf(textTop, textTop + (layout?.getLineBottom(0) ?: 0), limit))
        val covers = ProBadgeHitTest(paths, this, badge.width.toFloat(), 1f).invoke(badgeTop) as Boolean
        val shown = if (covers && secondary != null) secondary else badge
        val other = if (shown === badge) secondary else badge
        other?.visibility = View.INVISIBLE
        shown.visibility = View.VISIBLE
        shown.translationX = (bounds.right - shown.width - shown.left).toFloat()
        shown.translationY = maxOf(bounds.top - shown.height.toFloat(), anchorBottom) - shown.top
    }

    private fun hide() {
        imageView?.visibility = View.INVISIBLE
        secondary?.visibility = View.INVISIBLE
    }

    private fun boundsIn(root: View, view: View): Rect? {
        if (root !is ViewGroup || view.parent == null) return null
        val rect = Rect(0, 0, view.width, view.height)
        return try {
            root.offsetDescendantRectToMyCoords(view, rect)
            rect
        } catch (e: IllegalArgumentException) {
            // The view is not a descendant of root.
            null
        }
    }
}
