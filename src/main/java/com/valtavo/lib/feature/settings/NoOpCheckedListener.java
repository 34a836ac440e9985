/*
 * A checked-change listener whose callback does nothing, so toggling the button triggers no
 * further work.
 */
package com.valtavo.lib.feature.settings;

import android.widget.CompoundButton;

public final class NoOpCheckedListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {}
}
