package com.valtavo.lib.feature.dashboard

import android.view.View

/**
 * Click listener of the dashboard's views; kind tells the view (0 server, 1 timer card,
 * 2 protocol group, 3 footer, 4 the rest). Every kind goes to the fragment's onClick, which acts
 * by the view's id.
 */
class DashboardClickListener(val fragment: DashboardFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.onClick(v)
    }
}
