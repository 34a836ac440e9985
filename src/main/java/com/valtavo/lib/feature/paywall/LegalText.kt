/*
 * Shrinks a TextView's text until it fits in at most two lines. It steps down from a remembered
 * base size in 0.5sp steps and stops at a 9sp floor. autoFitText resets the view to its base size
 * on every call, so a later call can grow the text back as well as shrink it. Measuring runs at
 * once if the view is already laid out; otherwise it runs once, on the next layout change.
 */
package com.valtavo.lib.feature.paywall

import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.valtavo.lib.R

object LegalText {
    @JvmStatic
    fun autoFitText(tv: TextView) {
        // The first call stores the current size in a view tag. Later calls read that tag, so a
        // shrunk size is never taken as the new base.
        val baseSize: Float = (tv.getTag(R.id.autofit_base_size) as? Float)
            ?: tv.textSize.also { tv.setTag(R.id.autofit_base_size, it) }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize)
        // Width is only valid after layout. A pending layout would make the measurement stale.
        if (tv.isLaidOut && !tv.isLayoutRequested) {
            fitTextSize(tv, baseSize)
            return
        }
        tv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, l: Int, t: Int, r: Int, b: Int,
                oldL: Int, oldT: Int, oldR: Int, oldB: Int,
            ) {
                // Removed first so the fit runs only once per autoFitText call.
                v.removeOnLayoutChangeListener(this)
                fitTextSize(tv, baseSize)
            }
        })
    }

    private fun fitTextSize(tv: TextView, baseSize: Float) {
        val availableWidth = tv.width - tv.totalPaddingLeft - tv.totalPaddingRight
        val text = tv.text ?: return
        if (availableWidth <= 0 || text.isEmpty()) return
        val metrics = tv.resources.displayMetrics
        val step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0.5f, metrics)
        val minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9f, metrics)
        // Works on a copy so that trying sizes doesn't change the view's own paint.
        val paint = TextPaint(tv.paint)
        var size = baseSize
        // With a 16sp base it tries 16, 15.5, 15 and so on, stopping at the first size that needs
        // two lines or fewer. Once the size falls to the floor, that size is not measured.
        while (size > minSize) {
            paint.textSize = size
            val layout = StaticLayout.Builder
                .obtain(text, 0, text.length, paint, availableWidth)
                .setLineSpacing(tv.lineSpacingExtra, tv.lineSpacingMultiplier)
                .setIncludePad(tv.includeFontPadding)
                .build()
            if (layout.lineCount <= 2) break
            size -= step
        }
        // The last step can fall below the floor, so the size is clamped. A 9.3sp base, for
        // example, steps to 8.8 and is set to 9. A base at or under 9sp skips the loop and changes
        // nothing.
        if (size != tv.textSize) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxOf(size, minSize))
    }
}
