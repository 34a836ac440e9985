package com.valtavo.lib.util;

import com.valtavo.lib.data.pojo.Signal;

/** Signal level of a server from its measured ping (ms). */
public final class PingUtils {

    private PingUtils() {
    }

    /** Signal has a single level, HIGH, so every ping maps to it. */
    public static Signal getSignal(float ping) {
        return Signal.HIGH;
    }
}
