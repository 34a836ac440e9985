/*
 * Makes a view tree usable with a D-pad by walking it depth-first and deciding, view by view,
 * whether it may take focus. Each clickable view that is not a text view gets made focusable, and
 * so does a clickable text view without link movement. Clipping is switched off on its ancestors
 * up to the nearest scroll container. Its starting foreground is stored in an Own tag, and a
 * FocusChangeListener receives the same Own. The tag doubles as a marker, so calling prepareFocus
 * again on the same tree leaves prepared views alone. findGradientDrawable digs the first
 * GradientDrawable out of state-list and layer wrappers.
 */
package com.valtavo.lib.feature.paywall

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.valtavo.lib.FocusCompat
import com.valtavo.lib.R

/**
 * Prepares every clickable view of a hierarchy for D-pad focus.
 */
internal object TvFocus {

    /** The foreground the view had when it was prepared for focus. */
    class Own(
        @JvmField val foreground: Drawable?
    )

    /**
     * Recurses before handling the view itself, so children are prepared even when the view
     * returns early below.
     */
    @JvmStatic
    fun prepareFocus(view: View) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                prepareFocus(view.getChildAt(i))
            }
        }
        // Text views with link movement, and non-clickable ones, are never focusable.
        if (view is TextView && (view.movementMethod is LinkMovementMethod || !view.isClickable)) {
            view.isFocusable = false
            return
        }
        /**
         * The tag check makes repeat calls idempotent: a second pass sees the Own tag and skips
         * the view, so the stored foreground is always the one from the first pass.
         */
        if (view.isClickable && view.getTag(R.id.paywall_focus_overlay_tag) == null) {
            view.isFocusable = true
            // Turn off clipping on every ancestor up to the nearest scroll container.
            var parent = view.parent as? ViewGroup
            // Drawing outside a view's bounds is no longer cut off by these ancestors; the loop
            // stops at the first scroll container, which keeps its clipping, or at the root when
            // there is none.
            while (parent != null && parent !is NestedScrollView && parent !is ScrollView && parent !is HorizontalScrollView) {
                parent.clipChildren = false
                parent.clipToPadding = false
                parent = parent.parent as? ViewGroup
            }
            // Runs only on API 26 and above; on older devices the view is still made focusable and
            // tagged.
            if (Build.VERSION.SDK_INT >= 26) FocusCompat.prepare(view)
            // Keep the original foreground on the view and hand it to the focus listener.
            val own = Own(foreground = view.foreground)
            view.setTag(R.id.paywall_focus_overlay_tag, own)
            view.setOnFocusChangeListener(FocusChangeListener(own))
        }
    }

    /** Finds the first GradientDrawable under [drawable]. */
    @JvmStatic
    fun findGradientDrawable(drawable: Drawable?): GradientDrawable? {
        if (drawable is GradientDrawable) return drawable
        // A state list is followed through its current state's drawable, so the result depends on
        // the view's state at call time.
        if (drawable is StateListDrawable) return findGradientDrawable(drawable.current)
        // Only layer 0 is searched, so a gradient in any later layer yields null.
        if (drawable is LayerDrawable && drawable.numberOfLayers > 0) {
            return findGradientDrawable(drawable.getDrawable(0))
        }
        return null
    }
}
