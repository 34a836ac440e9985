// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// discovery events.
package com.google.android.gms.nearby.connection;

public abstract class EndpointDiscoveryCallback {

    public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

    public abstract void onEndpointLost(String endpointId);
}
