// Stand-in for the WireGuard tunnel library (not served by any registry): a key that cannot be read.
package com.wireguard.crypto;

public final class KeyFormatException extends Exception {
    public enum Format { BASE64, BINARY, HEX }

    public enum Type { CONTENTS, LENGTH }

    private final Format format;
    private final Type type;

    KeyFormatException(final Format format, final Type type) {
        super("Invalid " + format + " key (" + type + ")");
        this.format = format;
        this.type = type;
    }

    public Format getFormat() {
        return format;
    }

    public Type getType() {
        return type;
    }
}
