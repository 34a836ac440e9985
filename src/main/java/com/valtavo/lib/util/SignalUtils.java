package com.valtavo.lib.util;

import android.graphics.Color;
import android.widget.ImageView;

import com.valtavo.lib.R;
import com.valtavo.lib.data.pojo.Signal;

/** Shows a server's signal level as an icon, light on a dark theme and dark on a light one. */
public final class SignalUtils {

    private SignalUtils() {
    }

    public static void setSignal(ImageView view, Signal signal, boolean darkTheme) {
        if (view == null || signal == null) return;
        // Signal has one level (HIGH), so there is one icon.
        view.setImageResource(R.drawable.ic_signal_high);
        view.setColorFilter(darkTheme ? Color.WHITE : Color.DKGRAY);
    }
}
