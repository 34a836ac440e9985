/*
 * Reacts to layout changes of the paywall fragment's view. Opcode 0 first rebuilds the pro badges
 * against the view that changed, and every opcode then calls updateLayout.
 */
package com.valtavo.lib.feature.paywall

import android.view.View
import android.widget.TextView
import com.valtavo.lib.R

/**
 * Layout-change listener of [PaywallFragment]: opcode 0 re-places the pro badges before updating
 * the layout, every other opcode only updates the layout.
 */
internal class PaywallLayoutListener(
    @JvmField val fragment: PaywallFragment,
    @JvmField val opcode: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        when (opcode) {
            0 -> {
                // A fresh ProBadges is built on every layout pass from the fragment's two badges
                // and the pro_plan_button found under the changed view; the second layoutBadges
                // argument is true only while an offer is selected.
                ProBadges(
                    fragment.primaryBadge,
                    fragment.secondaryBadge,
                    view.findViewById<TextView>(R.id.pro_plan_button),
                    null
                ).layoutBadges(view, fragment.selectedOffer != null)
                // updateLayout runs after the badges are placed.
                fragment.updateLayout()
            }

            else -> fragment.updateLayout()
        }
    }
}
