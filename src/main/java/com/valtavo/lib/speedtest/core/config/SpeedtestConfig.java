/*
 * Settings of one speed test run: which tests run in which order (I = IP lookup, P = ping,
 * D = download, U = upload, _ = one second pause), how long download and upload may take, how many
 * parallel streams they use, chunk sizes, timeouts and how stream errors are handled.
 */
package com.valtavo.lib.speedtest.core.config;

public class SpeedtestConfig {
    /** Download chunk asked of the server per request, in MiB. */
    public int downloadChunkMiB = 100;
    /** Upload body sent per request, in KiB. */
    public int uploadChunkKiB = 1024;
    public int downloadParallelStreams = 3;
    public int uploadParallelStreams = 3;
    /** Delay between starting two parallel streams, ms. */
    public int streamDelay = 300;
    /** Time at the start of a transfer test that is not measured, seconds. */
    public double graceTime = 1.5;
    public int connectTimeout = 5000;
    public int soTimeout = 10000;
    public int pingConnectTimeout = 2000;
    public int pingSoTimeout = 5000;
    public int pingCount = 10;
    /** What a failing stream does: "fail" ends the test, "attempt-restart" reconnects once, "must-restart" always reconnects. */
    public String errorHandlingMode = "attempt-restart";
    /** Measured bytes are multiplied by this to count protocol overhead. */
    public double overheadCompensationFactor = 1.06;
    /** Adds a random query parameter so no cache answers for the server. */
    public boolean noCache = true;
    /** Distance unit asked of the IP lookup: null, "km" or "mi". */
    public String distance = "km";
    /** Longest download test, seconds. */
    public int downloadMaxTime = 15;
    /** Longest upload test, seconds. */
    public int uploadMaxTime = 15;
    /** Lets a fast connection end the download and upload tests before their maximum time. */
    public boolean autoTime = true;

    private String testOrder = "IP_D_U";

    public SpeedtestConfig() {
    }

    public String getTestOrder() {
        return testOrder;
    }

    /** Only the letters I, P, D, U and the pause _ are allowed. */
    public void setTestOrder(String testOrder) {
        if (testOrder == null) throw new IllegalArgumentException("Test order must not be null");
        for (char c : testOrder.toCharArray()) {
            if ("IPDU_".indexOf(c) < 0) throw new IllegalArgumentException("Invalid test order: " + testOrder);
        }
        this.testOrder = testOrder;
    }

    @Override
    public SpeedtestConfig clone() {
        SpeedtestConfig copy = new SpeedtestConfig();
        copy.downloadChunkMiB = downloadChunkMiB;
        copy.uploadChunkKiB = uploadChunkKiB;
        copy.downloadParallelStreams = downloadParallelStreams;
        copy.uploadParallelStreams = uploadParallelStreams;
        copy.streamDelay = streamDelay;
        copy.graceTime = graceTime;
        copy.connectTimeout = connectTimeout;
        copy.soTimeout = soTimeout;
        copy.pingConnectTimeout = pingConnectTimeout;
        copy.pingSoTimeout = pingSoTimeout;
        copy.pingCount = pingCount;
        copy.errorHandlingMode = errorHandlingMode;
        copy.overheadCompensationFactor = overheadCompensationFactor;
        copy.noCache = noCache;
        copy.distance = distance;
        copy.downloadMaxTime = downloadMaxTime;
        copy.uploadMaxTime = uploadMaxTime;
        copy.autoTime = autoTime;
        copy.testOrder = testOrder;
        return copy;
    }
}
