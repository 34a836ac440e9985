// Stand-in for the WireGuard tunnel library (not served by any registry): per-peer byte counters of a
// tunnel.
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

import java.util.LinkedHashMap;
import java.util.Map;

public class Statistics {
    private final Map<Key, long[]> stats = new LinkedHashMap<>();

    void add(final Key key, final long rx, final long tx) {
        stats.put(key, new long[]{rx, tx});
    }

    public Key[] peers() {
        return stats.keySet().toArray(new Key[0]);
    }

    public long totalRx() {
        long rx = 0;
        for (final long[] val : stats.values()) rx += val[0];
        return rx;
    }

    public long totalTx() {
        long tx = 0;
        for (final long[] val : stats.values()) tx += val[1];
        return tx;
    }
}
