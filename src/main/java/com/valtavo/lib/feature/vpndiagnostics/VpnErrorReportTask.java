/*
 * Runnable that ends a connection attempt after a RemoteException was caught and passed in. It
 * cleans up on the helper and then reports failure with the exception's message. Kind 0 cleans up
 * only the OpenVPN side, while any other kind calls the full cleanup.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import kotlin.jvm.functions.Function2;

import android.os.RemoteException;

/**
 * Reports a captured {@link RemoteException} through {@link VpnConnectionHelper}'s callback:
 *
 *  - case 0: {@code cleanupOpenVpn();
 *            callback.invoke(FALSE, e.getMessage() != null ? e.getMessage() : "Failed to start OpenVPN")}.
 *  - other: {@code cleanup(); callback.invoke(FALSE,
 *            e.getMessage() != null ? e.getMessage() : "Service error")}.
 */
public final class VpnErrorReportTask implements Runnable {

    public final int kind;
    public final VpnConnectionHelper helper;
    /**
     * Must not be null, because getMessage is called on it in both branches whenever a result
     * callback is set.
     */
    public final RemoteException error;

    public VpnErrorReportTask(VpnConnectionHelper helper, RemoteException error, int kind) {
        this.kind = kind;
        this.helper = helper;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Cleanup runs even without a result callback; only the report is skipped.
                helper.cleanupOpenVpn();
                Function2 callback5 = helper.resultCallback;
                if (callback5 != null) {
                    Boolean b5 = Boolean.FALSE;
                    String message5 = error.getMessage();
                    // A message-less exception yields "Failed to start OpenVPN" here and "Service
                    // error" in the other branch.
                    String msg5 = message5 != null ? message5 : "Failed to start OpenVPN";
                    callback5.invoke(b5, msg5);
                }
                return;
            }
            default: {
                helper.cleanup();
                Function2 callback3 = helper.resultCallback;
                if (callback3 != null) {
                    Boolean b3 = Boolean.FALSE;
                    String message3 = error.getMessage();
                    String msg3 = message3 != null ? message3 : "Service error";
                    callback3.invoke(b3, msg3);
                }
                return;
            }
        }
    }
}
