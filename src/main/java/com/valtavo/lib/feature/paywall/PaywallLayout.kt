/*
 * Reports a compact portrait screen: portrait, with smallest width under 600 dp and height under
 * 700 dp; for example, 411×683 dp qualifies.
 */
package com.valtavo.lib.feature.paywall

import android.content.res.Configuration
import android.content.res.Resources

object PaywallLayout {
    fun isCompactPortrait(resources: Resources): Boolean {
        val config = resources.configuration
        return config.orientation == Configuration.ORIENTATION_PORTRAIT &&
            config.smallestScreenWidthDp < 600 &&
            config.screenHeightDp < 700
    }
}
