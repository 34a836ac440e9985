/*
 * Animation listener that acts only when an animation ends, making the fragment's add-time button
 * visible on TV; start and repeat events are ignored.
 */
package com.valtavo.lib.feature.dashboard

import android.view.View
import android.view.animation.Animation
import com.valtavo.lib.App

internal class DashboardAnimationListener(val fragment: DashboardFragment) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        // setConnectingState never sets this button's visibility on TV, so this is where it is
        // shown there. The button must already be bound, or the !! throws.
        if (App.isTelevision()) fragment.addTimeButton!!.visibility = View.VISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
