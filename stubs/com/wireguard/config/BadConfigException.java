// Stand-in for the WireGuard tunnel library (not served by any registry): a config that is not valid,
// with where (section, attribute) and why.
package com.wireguard.config;

import com.wireguard.crypto.KeyFormatException;

public class BadConfigException extends Exception {
    public enum Section { CONFIG, INTERFACE, PEER }

    public enum Location {
        TOP_LEVEL(""), ADDRESS("Address"), ALLOWED_IPS("AllowedIPs"), DNS("DNS"), ENDPOINT("Endpoint"),
        EXCLUDED_APPLICATIONS("ExcludedApplications"), INCLUDED_APPLICATIONS("IncludedApplications"),
        LISTEN_PORT("ListenPort"), MTU("MTU"), PERSISTENT_KEEPALIVE("PersistentKeepalive"),
        PRE_SHARED_KEY("PresharedKey"), PRIVATE_KEY("PrivateKey"), PUBLIC_KEY("PublicKey");

        private final String name;

        Location(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum Reason {
        INVALID_KEY, INVALID_NUMBER, INVALID_VALUE, MISSING_ATTRIBUTE, MISSING_SECTION, SYNTAX_ERROR,
        UNKNOWN_ATTRIBUTE, UNKNOWN_SECTION
    }

    private final Section section;
    private final Location location;
    private final Reason reason;
    private final CharSequence text;

    private BadConfigException(final Section section, final Location location, final Reason reason,
                               final CharSequence text, final Throwable cause) {
        super(section + " " + location.getName() + ": " + reason + (text == null ? "" : " (" + text + ")"), cause);
        this.section = section;
        this.location = location;
        this.reason = reason;
        this.text = text;
    }

    public BadConfigException(final Section section, final Location location, final Reason reason,
                              final CharSequence text) {
        this(section, location, reason, text, null);
    }

    public BadConfigException(final Section section, final Location location, final KeyFormatException cause) {
        this(section, location, Reason.INVALID_KEY, null, cause);
    }

    public BadConfigException(final Section section, final Location location, final ParseException cause) {
        this(section, location, Reason.INVALID_VALUE, cause.getText(), cause);
    }

    public Section getSection() {
        return section;
    }

    public Location getLocation() {
        return location;
    }

    public Reason getReason() {
        return reason;
    }

    public CharSequence getText() {
        return text;
    }
}
