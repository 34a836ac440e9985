// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// payloads arriving over a connection.
package com.google.android.gms.nearby.connection;

public abstract class PayloadCallback {

    public abstract void onPayloadReceived(String endpointId, Payload payload);

    public abstract void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
}
