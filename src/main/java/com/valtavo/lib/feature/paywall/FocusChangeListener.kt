/*
 * Shows a focus ring on a D-pad focused view (TvFocus) and puts back the view's own foreground
 * when it loses focus. The ring follows the corner radius of the view's background when it has a
 * GradientDrawable.
 */
package com.valtavo.lib.feature.paywall

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View

internal class FocusChangeListener(@JvmField val own: TvFocus.Own) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (Build.VERSION.SDK_INT < 23) return
        if (!hasFocus) {
            v.foreground = own.foreground
            return
        }
        val density = v.resources.displayMetrics.density
        v.foreground = GradientDrawable().apply {
            setStroke((2 * density).toInt(), Color.WHITE)
            val background = TvFocus.findGradientDrawable(v.background)
            cornerRadius = if (background != null && Build.VERSION.SDK_INT >= 24) background.cornerRadius else 8 * density
        }
    }
}
