/*
 * Runnable that performs one step of the connection test owned by a VpnConnectionHelper, chosen by
 * kind. It reports the outcome through the helper's result callback as a Boolean success flag plus
 * an optional message. The helper's completed flag is the shared guard: the WireGuard watchdog
 * steps set it once before posting a timeout report, and the OpenVPN timeout reports only while it
 * is still false. Every failure path except kind 0 calls a cleanup method before reporting. Every
 * report is skipped when no result callback is set.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import kotlin.jvm.functions.Function2;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.wg.WireGuardVpnService;

import de.blinkt.openvpn.api.IOpenVPNAPIService;

/**
 * Connection-flow runnable for {@link VpnConnectionHelper}; {@code kind} selects the step:
 *
 *  - case 0, 5, 9: report "Connection timeout" (5 only when not yet completed,
 *            5 and 9 after cleaning up).
 *  - case 1: stops the WireGuard service.
 *  - case 2, 7: mark the attempt completed once and post case 0 or case 9.
 *  - case 3: cleans up and reports that VPN permission is required.
 *  - case 4: starts OpenVPN with the stored config and schedules the case 5 timeout.
 *  - case 6, 8, default: report success.
 */
public final class VpnConnectionTask implements Runnable {

    public final int kind;
    public final VpnConnectionHelper helper;

    public VpnConnectionTask(VpnConnectionHelper helper, int kind) {
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    // Reports the timeout with no cleanup. This step is posted by kind 2 after it
                    // sets completed.
                    Function2 callback = helper.resultCallback;
                    if (callback != null) {
                        callback.invoke(Boolean.FALSE, "Connection timeout");
                    }
                    return;
                }
            case 1:
                // WireGuard stop path.
                {
                    // Stops the WireGuard service by its class; this step reports no result.
                    Intent intent3 = new Intent(helper.context, (Class<?>) WireGuardVpnService.class);
                    helper.context.stopService(intent3);
                    return;
                }
            case 2:
                {
                    // Only the first watchdog run reports. Once completed is true, later runs of
                    // kind 2 or kind 7 post nothing.
                    if (!helper.completed) {
                        helper.completed = true;
                        helper.mainHandler.post(new VpnConnectionTask(helper, 0));
                    }
                    return;
                }
            case 3:
                {
                    // Cleanup runs first, so cleanupOpenVpn has returned before the callback sees
                    // the permission error.
                    helper.cleanupOpenVpn();
                    Function2 callback = helper.resultCallback;
                    if (callback != null) {
                        callback.invoke(Boolean.FALSE, "VPN permission required");
                    }
                    return;
                }
            case 4:
                // Start OpenVPN with the stored config.
                {
                    String config = helper.openVpnConfig;
                    // A null or empty config is reported as "Config is missing" without calling
                    // the service.
                    if (config != null && config.length() != 0) {
                        try {
                            IOpenVPNAPIService service = helper.openVpnService;
                            if (service != null) {
                                service.startVPN(config);
                            }
                            // The service field is read again and each call is skipped when it is
                            // null. The timeout below is still scheduled in that case, so the
                            // attempt then ends through kind 5.
                            IOpenVPNAPIService service2 = helper.openVpnService;
                            if (service2 != null) {
                                service2.setProfileName("Diagnostics Test");
                            }
                            (helper.timeoutHandler = new Handler(Looper.getMainLooper()))
                                    .postDelayed(new VpnConnectionTask(helper, 5), helper.connectionTimeoutMs);
                        } catch (RemoteException e) {
                            // A RemoteException from either call cleans up and reports its
                            // message, including one from setProfileName after startVPN succeeded.
                            // The timeout is not scheduled in that case, because the postDelayed
                            // line is never reached.
                            helper.cleanupOpenVpn();
                            Function2 callback = helper.resultCallback;
                            if (callback != null) {
                                String message = e.getMessage();
                                callback.invoke(Boolean.FALSE, message == null ? "Failed to start VPN" : message);
                            }
                        }
                    } else {
                        helper.cleanupOpenVpn();
                        Function2 callback = helper.resultCallback;
                        if (callback != null) {
                            callback.invoke(Boolean.FALSE, "Config is missing");
                        }
                    }
                    return;
                }
            case 5:
                // OpenVPN timeout.
                {
                    // Reports only while the attempt is not completed. This step reads completed
                    // but never sets it.
                    if (!helper.completed) {
                        helper.cleanupOpenVpn();
                        Function2 callback5 = helper.resultCallback;
                        if (callback5 != null) {
                            callback5.invoke(Boolean.FALSE, "Connection timeout");
                        }
                    }
                    return;
                }
            case 6:
                {
                    // Kinds 6, 8 and the default are identical: each reports success with a null
                    // message.
                    Function2 callback3 = helper.resultCallback;
                    if (callback3 != null) {
                        callback3.invoke(Boolean.TRUE, null);
                    }
                    return;
                }
            case 7:
                {
                    if (!helper.completed) {
                        helper.completed = true;
                        // Same once-only guard as kind 2, but the posted kind 9 runs the full
                        // cleanup before reporting the timeout.
                        helper.mainHandler.post(new VpnConnectionTask(helper, 9));
                    }
                    return;
                }
            case 8:
                {
                    Function2 callback2 = helper.resultCallback;
                    if (callback2 != null) {
                        callback2.invoke(Boolean.TRUE, null);
                    }
                    return;
                }
            case 9:
                {
                    // Uses cleanup rather than cleanupOpenVpn; the WireGuard error path makes the
                    // same call.
                    helper.cleanup();
                    Function2 callback4 = helper.resultCallback;
                    if (callback4 != null) {
                        callback4.invoke(Boolean.FALSE, "Connection timeout");
                    }
                    return;
                }
            default:
                {
                    Function2 callback = helper.resultCallback;
                    if (callback != null) {
                        callback.invoke(Boolean.TRUE, null);
                    }
                    return;
                }
        }
    }
}
