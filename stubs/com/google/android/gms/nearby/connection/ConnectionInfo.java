// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// what is known of the other side of a new connection.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;
    private final boolean incomingConnection;

    public ConnectionInfo(String endpointName, boolean incomingConnection) {
        this.endpointName = endpointName;
        this.incomingConnection = incomingConnection;
    }
}
