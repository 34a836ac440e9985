// Stand-in for the WireGuard tunnel library (not served by any registry): one "Key = Value" line of a
// wg-quick config, and comma-separated list splitting.
package com.wireguard.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

final class Attribute {
    private final String key;
    private final String value;

    private Attribute(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    static Optional<Attribute> parse(final CharSequence line) {
        final String s = line.toString();
        final int eq = s.indexOf('=');
        if (eq <= 0) return Optional.empty();
        final String key = s.substring(0, eq).trim();
        if (key.isEmpty() || !key.matches("\\w+")) return Optional.empty();
        return Optional.of(new Attribute(key, s.substring(eq + 1).trim()));
    }

    static String[] split(final CharSequence value) {
        final List<String> out = new ArrayList<>();
        for (final String part : value.toString().split(",")) {
            final String t = part.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out.toArray(new String[0]);
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }
}
