/*
 * Collects the speed test's log lines in memory (and mirrors them to logcat), so a run can be
 * reported afterwards.
 */
package com.valtavo.lib.speedtest.core.log;

import android.util.Log;

public class Logger {
    private final StringBuilder log = new StringBuilder();

    public synchronized void log(String line) {
        Log.d("Speedtest", line);
        log.append(System.currentTimeMillis()).append(": ").append(line).append('\n');
    }

    public synchronized String getLog() {
        return log.toString();
    }
}
