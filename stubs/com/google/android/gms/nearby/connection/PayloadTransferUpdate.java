// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// progress of a payload transfer (bytes payloads arrive whole, so none is reported).
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
}
