/*
 * Runnable that either launches the WireGuard test tunnel or ends the attempt with an error.
 * configText is used differently per kind: for kind 0 it is the tunnel config, and for any other
 * kind it is the error message.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import kotlin.jvm.functions.Function2;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.wg.WireGuardVpnService;

/**
 * Kind 0 starts the WireGuard tunnel: it builds an {@link Intent} for
 * {@link WireGuardVpnService} with the config and extras, starts the service in
 * the foreground and schedules the connection watchdog. Any other kind cleans up
 * and reports the given message (or "Connection failed") as an error.
 */
public final class WireGuardStartTask implements Runnable {

    public final int kind;
    public final VpnConnectionHelper helper;
    public final String configText;

    public WireGuardStartTask(VpnConnectionHelper helper, String configText, int kind) {
        this.kind = kind;
        this.helper = helper;
        this.configText = configText;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    // An empty array is sent as DISALLOWED_APPS and TIMER_DURATION is -1. The
                    // tunnel is named "Diagnostics Test", the same name given to the OpenVPN
                    // profile.
                    String[] stringArray = new String[0];
                    Intent intent = new Intent(helper.context, (Class<?>) WireGuardVpnService.class);
                    intent.putExtra("WG_NAME", "Diagnostics Test");
                    intent.putExtra("WG_CONFIG", configText);
                    intent.putExtra("DISALLOWED_APPS", stringArray);
                    intent.putExtra("TIMER_DURATION", -1L);
                    ContextCompat.startForegroundService(helper.context, intent);
                    // The watchdog posts VpnConnectionTask kind 2 after connectionTimeoutMs. It
                    // reports a timeout only if nothing has set completed before then.
                    helper.mainHandler.postDelayed(new VpnConnectionTask(helper, 2), helper.connectionTimeoutMs);
                    return;
                }
            default:
                // WireGuard start error path.
                {
                    // Full cleanup runs before the report, even when no result callback is set.
                    helper.cleanup();
                    Function2 callback4 = helper.resultCallback;
                    if (callback4 != null) {
                        // A null configText is reported as "Connection failed"; any other value is
                        // passed through unchanged.
                        String message4 = configText;
                        if (message4 == null) {
                            message4 = "Connection failed";
                        }
                        callback4.invoke(Boolean.FALSE, message4);
                    }
                    return;
                }
        }
    }
}
