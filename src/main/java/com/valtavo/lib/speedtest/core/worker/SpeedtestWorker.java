/*
 * One speed test run against one server, on its own thread (started by the constructor). The
 * config's test order decides which tests run: I looks up the IP the server sees (IpLookup),
 * P times round trips (PingStream), D downloads from parallel streams, U uploads over parallel
 * streams, _ pauses one second. Progress and results go to the subclass's callbacks from the
 * worker's threads; speeds are in Mbps, ping and jitter in ms, progress from 0 to 1 (each test ends
 * with an update at progress 1). abort() stops everything; a failure ends the run through
 * onCriticalFailure.
 */
package com.valtavo.lib.speedtest.core.worker;

import com.valtavo.lib.speedtest.core.base.Connection;
import com.valtavo.lib.speedtest.core.config.SpeedtestConfig;
import com.valtavo.lib.speedtest.core.config.TelemetryConfig;
import com.valtavo.lib.speedtest.core.getIP.GetIP;
import com.valtavo.lib.speedtest.core.log.Logger;
import com.valtavo.lib.speedtest.core.ping.PingStream;
import com.valtavo.lib.speedtest.core.serverSelector.TestPoint;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public abstract class SpeedtestWorker extends Thread {
    private final TestPoint backend;
    private final SpeedtestConfig config;
    private final TelemetryConfig telemetryConfig;
    private volatile boolean stopASAP = false;
    private volatile String failure = null;
    private final List<Connection> openConnections = new ArrayList<>();
    private volatile PingStream pingStream;

    /** The raw answer of the IP lookup (set by IpLookup). */
    String ipInfo = null;
    final Logger logger = new Logger();

    private double dl = -1, ul = -1, ping = -1, jitter = -1;

    public SpeedtestWorker(TestPoint backend, SpeedtestConfig config, TelemetryConfig telemetryConfig) {
        super("SpeedtestWorker");
        this.backend = backend;
        this.config = config == null ? new SpeedtestConfig() : config;
        this.telemetryConfig = telemetryConfig == null ? new TelemetryConfig() : telemetryConfig;
        start();
    }

    @Override
    public void run() {
        logger.log("Test started on " + backend.getServer() + ", order " + config.getTestOrder());
        try {
            for (char t : config.getTestOrder().toCharArray()) {
                if (stopASAP) break;
                switch (t) {
                    case '_':
                        sleepMs(1000);
                        break;
                    case 'I':
                        getIP();
                        break;
                    case 'P':
                        pingTest();
                        break;
                    case 'D':
                        dlTest();
                        break;
                    case 'U':
                        ulTest();
                        break;
                    default:
                        break;
                }
                if (failure != null) {
                    onCriticalFailure(failure);
                    return;
                }
            }
        } catch (Throwable t) {
            logger.log("Test failed: " + t);
            onCriticalFailure(t.toString());
            return;
        }
        if (stopASAP) {
            logger.log("Test aborted");
            return;
        }
        logger.log("Test finished: dl " + dl + " ul " + ul + " ping " + ping + " jitter " + jitter);
        onEnd();
    }

    private static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private Connection connect() {
        Connection c = new Connection(backend.getServer(), config.connectTimeout, config.soTimeout, -1, -1);
        synchronized (openConnections) {
            openConnections.add(c);
        }
        return c;
    }

    private String noCache(String path) {
        return config.noCache ? path + (path.contains("?") ? "&" : "?") + "r=" + Math.random() : path;
    }

    private void getIP() {
        long start = System.currentTimeMillis();
        Connection c = connect();
        IpLookup lookup = new IpLookup(this, c, config.noCache, config.distance, start);
        try {
            lookup.join();
        } catch (InterruptedException ignored) {
        }
        if (ipInfo != null) onIPInfoUpdate(ipInfo);
    }

    /*
     * Runs the IP lookup step of a speed test as a GetIP subclass tied to one SpeedtestWorker. The
     * constructor sets up the request and starts it. On success, the raw reply is stored on the worker
     * and the address is logged with the elapsed time. On failure, the elapsed time is logged, the
     * worker is aborted and the error is passed on.
     */
    private static final class IpLookup extends GetIP {
        private final long startTime;
        private final SpeedtestWorker worker;

        public IpLookup(SpeedtestWorker worker, Connection connection, boolean noCacheMode, String distance, long startTime) {
            super();
            this.worker = worker;
            this.startTime = startTime;
            this.connection = connection;
            path = "backend/getIP.php";
            this.noCacheMode = noCacheMode;
            // Only null, "km" or "mi" are accepted. Any other value throws before start() is called,
            // so no lookup begins with a bad distance.
            if (distance == null || distance.equals("km") || distance.equals("mi")) {
                this.distance = distance;
                this.start();
            } else {
                throw new IllegalArgumentException("Distance must be null, mi or km");
            }
        }

        @Override
        public final void onIpReceived(String ip) {
            this.worker.ipInfo = ip;
            String extractedIp = ip;
            // The reply may be JSON with a processedString field. If parsing or the field lookup
            // fails, the raw reply is logged instead, and ipInfo keeps the raw text either way.
            try {
                JSONObject json = new JSONObject(ip);
                extractedIp = json.getString("processedString");
            } catch (Throwable ignored) {
            }
            StringBuilder sb = new StringBuilder("GetIP: ");
            sb.append(extractedIp);
            sb.append(" (took ");
            // Elapsed time counts from the caller's startTime, e.g. startTime 1000 and now 1250 logs
            // "(took 250ms)".
            long time = System.currentTimeMillis() - this.startTime;
            sb.append(time);
            sb.append("ms)");
            String s = sb.toString();
            this.worker.logger.log(s);
        }

        @Override
        public final void onIpFailed(String errorDesc) {
            SpeedtestWorker sw = this.worker;
            StringBuilder sb = new StringBuilder("GetIP: FAILED (took ");
            sb.append(System.currentTimeMillis() - this.startTime);
            sb.append("ms)");
            String s = sb.toString();
            sw.logger.log(s);
            // The worker is aborted first, then onError receives the description from GetIP unchanged.
            this.worker.abort();
            this.worker.onError(errorDesc);
        }
    }

    /** A stream error: ends the run unless it was aborted already. */
    void onError(String err) {
        logger.log("Error: " + err);
        if (!stopASAP && failure == null) failure = err;
        abort();
    }

    /**
     * The ping stream of pingTest. Keeps the lowest round trip as ping and a smoothed jitter that
     * follows rises faster than falls.
     */
    private final class WorkerPingStream extends PingStream {
        // No initializers: the pinger thread starts inside the super constructor, before they would run.
        long count;
        double best;
        double last;
        double smoothedJitter;

        WorkerPingStream() {
            super(backend.getServer(), backend.getPingURL(), config.pingCount, config.errorHandlingMode,
                    config.pingConnectTimeout, config.pingSoTimeout, -1, -1, logger);
        }

        @Override
        public boolean onPong(long ns) {
            double ms = ns / 1_000_000.0;
            if (count == 0 || ms < best) best = ms;
            if (count > 0) {
                double delta = Math.abs(ms - last);
                smoothedJitter = delta > smoothedJitter ? smoothedJitter * 0.3 + delta * 0.7 : smoothedJitter * 0.8 + delta * 0.2;
            }
            last = ms;
            count++;
            ping = best;
            jitter = smoothedJitter;
            double progress = count / (double) config.pingCount;
            onPingJitterUpdate(ping, jitter, Math.min(progress, 0.99));
            return !stopASAP;
        }

        @Override
        public void onError(String err) {
            SpeedtestWorker.this.onError("Ping failed: " + err);
        }
    }

    private void pingTest() {
        WorkerPingStream stream = new WorkerPingStream();
        pingStream = stream;
        stream.join();
        pingStream = null;
        if (!stopASAP && failure == null) {
            if (stream.count == 0) {
                failure = "No ping received";
                return;
            }
            onPingJitterUpdate(ping, jitter, 1.0);
        }
    }

    /** Runs parallel transfer streams until the time is up; returns the measured speed in Mbps. */
    private double transferTest(final boolean download) {
        final int streams = Math.max(1, download ? config.downloadParallelStreams : config.uploadParallelStreams);
        final int maxTime = Math.max(1, download ? config.downloadMaxTime : config.uploadMaxTime);
        final AtomicLong total = new AtomicLong(0);
        final List<Thread> threads = new ArrayList<>();
        final boolean[] done = {false};
        for (int i = 0; i < streams; i++) {
            final int delay = i * config.streamDelay;
            Thread t = new Thread(() -> {
                sleepMs(delay);
                boolean restarted = false;
                while (!done[0] && !stopASAP) {
                    Connection c = null;
                    try {
                        c = connect();
                        while (!done[0] && !stopASAP) {
                            if (download) downloadChunk(c, total, done);
                            else uploadChunk(c, total, done);
                        }
                        c.close();
                    } catch (Throwable e) {
                        if (c != null) c.close();
                        if (done[0] || stopASAP) break;
                        if ("must-restart".equals(config.errorHandlingMode)
                                || ("attempt-restart".equals(config.errorHandlingMode) && !restarted)) {
                            restarted = true;
                            continue;
                        }
                        onError((download ? "Download" : "Upload") + " failed: " + e);
                        break;
                    }
                }
            }, download ? "Downloader" : "Uploader");
            threads.add(t);
            t.start();
        }

        long start = System.currentTimeMillis();
        long graceMs = (long) (config.graceTime * 1000);
        boolean graceDone = false;
        long measureStart = start;
        double bonusMs = 0;
        double speed = 0;
        while (!stopASAP && failure == null) {
            sleepMs(200);
            long now = System.currentTimeMillis();
            if (!graceDone) {
                if (now - start >= graceMs) {
                    graceDone = true;
                    total.set(0);
                    measureStart = now;
                }
                continue;
            }
            double seconds = (now - measureStart) / 1000.0;
            speed = seconds > 0 ? total.get() * 8 * config.overheadCompensationFactor / seconds / 1_000_000.0 : 0;
            if (config.autoTime && speed > 10) {
                // A fast connection reaches a stable figure sooner: its test ends early.
                bonusMs += 200 * Math.min(speed / 100.0, 3.0);
            }
            double progress = (now - measureStart + bonusMs) / (maxTime * 1000.0);
            if (progress >= 1) break;
            if (download) onDownloadUpdate(speed, progress);
            else onUploadUpdate(speed, progress);
        }
        done[0] = true;
        synchronized (openConnections) {
            for (Connection c : openConnections) c.close();
            openConnections.clear();
        }
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        return speed;
    }

    private void downloadChunk(Connection c, AtomicLong total, boolean[] done) throws Exception {
        c.GET(noCache(backend.getDlURL() + (backend.getDlURL().contains("?") ? "&" : "?") + "ckSize=" + config.downloadChunkMiB), true);
        HashMap<String, String> headers = c.parseResponseHeaders();
        if (!headers.get(":status").startsWith("2")) throw new IllegalStateException("Download answered " + headers.get(":line"));
        long length = Connection.contentLength(headers);
        byte[] buf = new byte[16384];
        long read = 0;
        while ((length < 0 || read < length) && !done[0] && !stopASAP) {
            int want = length < 0 ? buf.length : (int) Math.min(buf.length, length - read);
            int n = c.getInputStream().read(buf, 0, want);
            if (n < 0) {
                if (length < 0) break;
                throw new IllegalStateException("Download stream ended early");
            }
            read += n;
            total.addAndGet(n);
        }
        if (length < 0) throw new IllegalStateException("Download answer without length ended");
    }

    private void uploadChunk(Connection c, AtomicLong total, boolean[] done) throws Exception {
        byte[] payload = new byte[config.uploadChunkKiB * 1024];
        new Random().nextBytes(payload);
        c.POST(noCache(backend.getUlURL()), true, "application/octet-stream", payload.length);
        OutputStream out = c.getOutputStream();
        int offset = 0;
        while (offset < payload.length) {
            int n = Math.min(16384, payload.length - offset);
            out.write(payload, offset, n);
            offset += n;
            total.addAndGet(n);
            if (done[0] || stopASAP) return;
        }
        out.flush();
        HashMap<String, String> headers = c.parseResponseHeaders();
        if (!headers.get(":status").startsWith("2")) throw new IllegalStateException("Upload answered " + headers.get(":line"));
        long length = Connection.contentLength(headers);
        if (length > 0) c.skipBody(length);
    }

    private void dlTest() {
        double speed = transferTest(true);
        if (stopASAP || failure != null) return;
        dl = speed;
        onDownloadUpdate(dl, 1.0);
    }

    private void ulTest() {
        double speed = transferTest(false);
        if (stopASAP || failure != null) return;
        ul = speed;
        onUploadUpdate(ul, 1.0);
    }

    public void abort() {
        if (stopASAP) return;
        stopASAP = true;
        PingStream stream = pingStream;
        if (stream != null) stream.stopASAP();
        synchronized (openConnections) {
            for (Connection c : openConnections) c.close();
            openConnections.clear();
        }
    }

    public String getLog() {
        return logger.getLog();
    }

    public TelemetryConfig getTelemetryConfig() {
        return telemetryConfig;
    }

    /** The IP lookup's answer; only passed on, no subclass needs to handle it. */
    public void onIPInfoUpdate(String ipInfo) {
    }

    public abstract void onDownloadUpdate(double dl, double progress);

    public abstract void onUploadUpdate(double ul, double progress);

    public abstract void onPingJitterUpdate(double ping, double jitter, double progress);

    public abstract void onEnd();

    public abstract void onCriticalFailure(String err);
}
