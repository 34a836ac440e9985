// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// every client is one device on a shared in-process medium (see connection/LocalMedium).
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LocalMedium;

public final class Nearby {

    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return LocalMedium.newClient();
    }
}
