// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// the connection topology (all strategies behave alike on the in-process medium).
package com.google.android.gms.nearby.connection;

public final class Strategy {
    public static final Strategy P2P_POINT_TO_POINT = new Strategy("P2P_POINT_TO_POINT");

    private final String name;

    private Strategy(String name) {
        this.name = name;
    }
}
