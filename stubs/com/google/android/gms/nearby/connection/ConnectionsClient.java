// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// the calls the app makes on a client.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.tasks.Task;

public interface ConnectionsClient {

    Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback connectionLifecycleCallback,
            AdvertisingOptions options);

    Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback endpointDiscoveryCallback,
            DiscoveryOptions options);

    Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback connectionLifecycleCallback);

    Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback);

    Task<Void> sendPayload(String endpointId, Payload payload);

    void stopAdvertising();

    void stopDiscovery();

    void disconnectFromEndpoint(String endpointId);
}
