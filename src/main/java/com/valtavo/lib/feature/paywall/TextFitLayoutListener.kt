/*
 * Shrinks a TextView's font when its text would not fit beside the first child of its parent
 * (treated as an icon) inside the listened view's width. Each layout change recomputes the room
 * left and scales the size down from a remembered base size. It only ever shrinks, and it restores
 * the base size once the text fits again.
 */
package com.valtavo.lib.feature.paywall

import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valtavo.lib.R
import kotlin.math.abs

class TextFitLayoutListener(
    val container: View,
    val textView: TextView
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        val parentView = textView.parent as View
        val trialIconView = (parentView as? ViewGroup)?.getChildAt(0)
        val layoutParams = textView.layoutParams as? ViewGroup.MarginLayoutParams

        val spacePx = (8 * textView.resources.displayMetrics.density).toInt()
        val layoutW = right - left
        // Room is the new width minus the container's horizontal padding, the icon width, the
        // text's start margin and an 8dp gap; for example 1000 - 40 - 40 - 100 - 20 - 16 (8dp at
        // density 2) = 784px.
        val availableW = layoutW - container.paddingLeft - container.paddingRight -
                (trialIconView?.width ?: 0) - (layoutParams?.marginStart ?: 0) - spacePx

        if (availableW <= 0) return

        // The original text size is remembered in a tag so that shrinking is always computed from it
        val baseSize = (textView.getTag(R.id.tag_trial_base_text_size) as? Float) ?: textView.textSize.also {
            textView.setTag(R.id.tag_trial_base_text_size, it)
        }
        val tp = TextPaint(textView.paint).apply { textSize = baseSize }
        val desiredW = tp.measureText(textView.text.toString())
        var targetSize = baseSize
        if (desiredW > availableW) {
            // Scaling is proportional to the overflow: base 40px with text measuring 980px in
            // 784px gives 40 * 784 / 980 = 32px.
            targetSize = targetSize * availableW / desiredW
        }
        // The half-pixel tolerance stops a resize from retriggering layout endlessly, and posting
        // applies the new px size after the current layout pass.
        if (abs(targetSize - textView.textSize) > 0.5f) {
            textView.post { textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize) }
        }
    }
}
