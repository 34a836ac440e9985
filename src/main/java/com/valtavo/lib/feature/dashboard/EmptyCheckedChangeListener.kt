package com.valtavo.lib.feature.dashboard

import android.widget.RadioGroup

/** Stands in for the protocol listener while the dashboard checks a radio itself. */
class EmptyCheckedChangeListener : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {}
}
