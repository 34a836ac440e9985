/*
 * Handles only taps on ClickableSpans. On touch down it selects the span's range as a highlight,
 * and on touch up it calls the span's onClick. Every other action, and any tap outside a link,
 * returns false, so this method doesn't claim the touch.
 */
package com.valtavo.lib.feature.paywall

import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

object LinkOnlyMovementMethod : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) return false
        val layout = widget.layout ?: return false
        // Turns view coordinates into layout coordinates by removing the padding and adding the
        // scroll offset.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        if (y < 0 || y > layout.height) return false
        val line = layout.getLineForVertical(y)
        // Taps in blank space past a line's ends are ignored. Otherwise the offset lookup would
        // snap to the nearest character and could fire a link at the end of the line.
        if (x.toFloat() < layout.getLineLeft(line) || x.toFloat() > layout.getLineRight(line)) return false

        val off = layout.getOffsetForHorizontal(line, x.toFloat())
        val links = buffer.getSpans(off, off, ClickableSpan::class.java)
        if (links.isEmpty()) {
            // Clears any highlight left over from an earlier touch down.
            Selection.removeSelection(buffer)
            return false
        }
        if (action == MotionEvent.ACTION_UP) {
            // Only the first span at the offset is used.
            links[0].onClick(widget)
        } else {
            Selection.setSelection(
                buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0])
            )
        }
        return true
    }
}
