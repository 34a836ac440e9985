/*
 * Runs the IP lookup step of a speed test as a GetIP subclass tied to one SpeedtestWorker. The
 * constructor sets up the request and starts it. On success, the raw reply is stored on the worker
 * and the address is logged with the elapsed time. On failure, the elapsed time is logged, the
 * worker is aborted and the error is passed on.
 */
package com.valtavo.lib.speedtest.core.worker;

import com.valtavo.lib.speedtest.core.base.Connection;
import com.valtavo.lib.speedtest.core.getIP.GetIP;

import org.json.JSONObject;

class SpeedtestWorker$1 extends GetIP {
    private final long startTime;
    private final SpeedtestWorker worker;

    public SpeedtestWorker$1(SpeedtestWorker worker, Connection connection, boolean noCacheMode, String distance, long startTime) {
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
