// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// a bytes payload.
package com.google.android.gms.nearby.connection;

public final class Payload {

    public @interface Type {
        int BYTES = 1;
    }

    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    public int getType() {
        return Type.BYTES;
    }

    public byte[] asBytes() {
        return bytes;
    }
}
