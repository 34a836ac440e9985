/*
 * Measures round trips to a speed test server: its Pinger thread sends GET requests for path on one
 * kept-alive connection, one after the other, and hands each round trip (request written to status
 * line read, in ns) to onPong. It stops after the given number of pings, when onPong returns false,
 * or when stopRequested is set. With errorHandlingMode "fail" a failing connection ends the stream
 * through onError; "attempt-restart" reconnects once; "must-restart" reconnects every time.
 */
package com.valtavo.lib.speedtest.core.ping;

import com.valtavo.lib.speedtest.core.log.Logger;

public abstract class PingStream {
    final String server;
    final String path;
    final int pings;
    final String errorHandlingMode;
    final int connectTimeout;
    final int soTimeout;
    final int recvBuffer;
    final int sendBuffer;
    final Logger log;

    public volatile boolean stopRequested = false;
    /** Created and started by the constructor; a caller may join it to wait for the end. */
    public volatile Pinger pinger;

    public PingStream(String server, String path, int pings, String errorHandlingMode, int connectTimeout,
                      int soTimeout, int recvBuffer, int sendBuffer, Logger log) {
        this.server = server;
        this.path = path;
        this.pings = pings;
        this.errorHandlingMode = errorHandlingMode;
        this.connectTimeout = connectTimeout;
        this.soTimeout = soTimeout;
        this.recvBuffer = recvBuffer;
        this.sendBuffer = sendBuffer;
        this.log = log;
        Pinger p = new Pinger(this);
        pinger = p;
        p.start();
    }

    /** One round trip in ns; returning false ends the stream. */
    public abstract boolean onPong(long ns);

    public abstract void onError(String err);

    /** Called once after the last ping of a stream that did not fail. */
    public void onDone() {
    }

    public void stopASAP() {
        stopRequested = true;
        Pinger p = pinger;
        if (p != null) p.stopRequested = true;
    }

    public void join() {
        Pinger p = pinger;
        if (p == null) return;
        try {
            p.join();
        } catch (InterruptedException ignored) {
        }
    }
}
