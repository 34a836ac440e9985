// Stand-in for the WireGuard tunnel library (not served by any registry): why a tunnel could not be
// brought up.
package com.wireguard.android.backend;

public final class BackendException extends Exception {
    public enum Reason { VPN_NOT_AUTHORIZED, TUNNEL_MISSING_CONFIG }

    private final Reason reason;

    public BackendException(final Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
