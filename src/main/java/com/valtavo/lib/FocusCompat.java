/*
 * API 26 helpers: the notification channel of the status notification (status.VpnStatusService)
 * and the focus highlight of TV-focusable views (paywall.TvFocus). Callers check the API level.
 */
package com.valtavo.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;

public final class FocusCompat {

    /** Nothing has to be prepared before the channel is built on the supported levels. */
    public static void prepareChannel() {
    }

    /** The silent status channel under the given id. */
    public static NotificationChannel createChannel(String channelId) {
        return new NotificationChannel(channelId, "VPN status", NotificationManager.IMPORTANCE_LOW);
    }

    /** The view draws its own focus overlay, so the system focus highlight is turned off. */
    public static void prepare(View view) {
        view.setDefaultFocusHighlightEnabled(false);
    }
}
