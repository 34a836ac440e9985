/*
 * Runs one of several layout tweaks on the pro-offers view, chosen by opcode, when invoked as a
 * function. Opcode 0 compacts the header and hides the body. Opcodes 1 and the fallback hide the
 * hero and shrink the root's top padding. Opcode 2 gives every button in
 * ProOffersFragment.buttonIds the same height.
 */
package com.valtavo.lib.feature.paywall

import android.util.TypedValue
import android.view.View
import androidx.core.widget.TextViewCompat
import com.valtavo.lib.R

/**
 * Layout adjustments of the pro-offers screen, selected by [opcode]: the compact header,
 * hiding the hero views and fixed button heights.
 */
internal class ProOffersLayoutAction(
    @JvmField val view: View,
    @JvmField val fragment: ProOffersFragment,
    @JvmField val opcode: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (opcode) {
            0 -> {
                // The !! makes the compact logo header required; without it invoke throws.
                val logoHeader = view.findViewById<View>(R.id.pro_compact_logo_header)!!
                logoHeader.layoutParams = logoHeader.layoutParams.apply { height = fragment.dpToPx(64) }
                fragment.setTitleSize(26f)
                // This lookup has no null check, so the layout must contain pro_body for opcode 0.
                view.findViewById<View>(R.id.pro_body).visibility = View.GONE
                // Applied only when the fragment has a title view.
                fragment.titleView?.let { TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 16, 30, 1, TypedValue.COMPLEX_UNIT_SP) }
                Unit
            }
            1 -> {
                view.findViewById<View>(R.id.pro_hero)?.visibility = View.GONE
                // Only the top padding changes, to 4dp; left, right and bottom keep their current
                // values.
                view.findViewById<View>(R.id.pro_root).setPadding(view.findViewById<View>(R.id.pro_root).paddingLeft, fragment.dpToPx(4), view.findViewById<View>(R.id.pro_root).paddingRight, view.findViewById<View>(R.id.pro_root).paddingBottom)
                view.findViewById<View>(R.id.pro_tv_hero)?.visibility = View.GONE
                Unit
            }
            2 -> {
                // Give every listed button a fixed height of 50dp.
                val buttons = ProOffersFragment.buttonIds.mapNotNull { view.findViewById<View>(it) }
                val targetHeight = fragment.dpToPx(50)
                buttons.forEach { button -> button.layoutParams = button.layoutParams.apply { height = targetHeight } }
                Unit
            }
            else -> {
                // Same as opcode 1 except that pro_tv_hero stays visible.
                view.findViewById<View>(R.id.pro_hero)?.visibility = View.GONE
                view.findViewById<View>(R.id.pro_root).setPadding(view.findViewById<View>(R.id.pro_root).paddingLeft, fragment.dpToPx(4), view.findViewById<View>(R.id.pro_root).paddingRight, view.findViewById<View>(R.id.pro_root).paddingBottom)
                Unit
            }
        }
    }
}
