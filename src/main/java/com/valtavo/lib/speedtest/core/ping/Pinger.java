/*
 * The thread of a PingStream: connects, then times one GET after another on the same connection.
 */
package com.valtavo.lib.speedtest.core.ping;

import com.valtavo.lib.speedtest.core.base.Connection;

import java.util.HashMap;

public class Pinger extends Thread {
    private final PingStream stream;
    public volatile boolean stopRequested = false;

    Pinger(PingStream stream) {
        super("Pinger");
        this.stream = stream;
    }

    private Connection connect() {
        return new Connection(stream.server, stream.connectTimeout, stream.soTimeout, stream.recvBuffer, stream.sendBuffer);
    }

    private boolean stopping() {
        return stopRequested || stream.stopRequested;
    }

    @Override
    public void run() {
        Connection c = null;
        boolean restarted = false;
        try {
            c = connect();
            // A failed ping that is retried uses up its iteration, because continue still runs
            // i++, so at most stream.pings requests are made.
            for (int i = 0; i < stream.pings && !stopping(); i++) {
                long ns;
                try {
                    // The timed span runs from writing the request to reading the headers;
                    // skipping the body is not counted.
                    long start = System.nanoTime();
                    c.GET(stream.path + (stream.path.contains("?") ? "&" : "?") + "r=" + Math.random(), true);
                    HashMap<String, String> headers = c.parseResponseHeaders();
                    ns = System.nanoTime() - start;
                    long length = Connection.contentLength(headers);
                    // Reads and drops the body so the next request on the kept-alive connection
                    // starts at a fresh status line.
                    if (length > 0) c.skipBody(length);
                    // A non-2xx status is checked after the body has been drained and is handled
                    // like an I/O failure.
                    if (!headers.get(":status").startsWith("2")) throw new IllegalStateException("Ping answered " + headers.get(":line"));
                } catch (Throwable t) {
                    c.close();
                    // After a stop request, the error ends the thread quietly, with neither
                    // onError nor onDone.
                    if (stopping()) return;
                    // "must-restart" reconnects every time; "attempt-restart" reconnects once per
                    // run, since restarted is never reset; any other mode rethrows.
                    if ("must-restart".equals(stream.errorHandlingMode)
                            || ("attempt-restart".equals(stream.errorHandlingMode) && !restarted)) {
                        restarted = true;
                        if (stream.log != null) stream.log.log("Pinger: restarting after " + t);
                        // A failing reconnect throws out of this catch, into the outer one.
                        c = connect();
                        continue;
                    }
                    throw t;
                }
                if (!stream.onPong(ns)) break;
            }
            c.close();
            // onDone is also called when onPong ended the loop early, but not after a stop
            // request.
            if (!stopping()) stream.onDone();
        } catch (Throwable t) {
            if (c != null) c.close();
            if (stream.log != null) stream.log.log("Pinger: failed, " + t);
            if (!stopping()) stream.onError(t.toString());
        }
    }
}
