/*
 * The part of the window that system bars (and, when asked, a display cutout) cover, so screens
 * drawn edge to edge can pad their content by it.
 */
package com.valtavo.lib.util;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

public final class SafeInsets {

    private SafeInsets() {
    }

    /** System bar insets, combined side by side with the display cutout when withCutout is set. */
    public static Insets getInsets(WindowInsetsCompat insets, boolean withCutout) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        if (!withCutout) {
            return bars;
        }
        return Insets.max(bars, insets.getInsets(WindowInsetsCompat.Type.displayCutout()));
    }
}
