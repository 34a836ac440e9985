// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// an advertiser found by discovery.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
    private final String serviceId;
    private final String endpointName;

    public DiscoveredEndpointInfo(String serviceId, String endpointName) {
        this.serviceId = serviceId;
        this.endpointName = endpointName;
    }
}
