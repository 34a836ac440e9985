package com.valtavo.lib.feature.dashboard

import com.valtavo.lib.dialog.ErrorProDialog

/** "Check again" of the pro error dialog: the purchase is checked again with the dialog's flag. */
class DashboardCheckAgainListener(val fragment: DashboardFragment, val b: Boolean?) :
    ErrorProDialog.CheckAgainListener {
    override fun onCheckAgain() {
        fragment.checkIpAddress(b)
    }
}
