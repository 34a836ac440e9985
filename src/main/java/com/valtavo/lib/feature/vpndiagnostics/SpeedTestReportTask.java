/*
 * Runnable holding one callback and one double. Its run method hands the value to a single
 * callback method chosen by kind, so a worker can pass results to another thread's Handler.
 */
package com.valtavo.lib.feature.vpndiagnostics;

/**
 * Delivers a single value to one {@link SpeedTestHelper.SpeedTestCallback}
 * method; {@code kind} selects the method. Meant to be posted to a Handler.
 */
public final class SpeedTestReportTask implements Runnable {

    public final int kind;
    public final SpeedTestHelper.SpeedTestCallback callback;
    public final double value;

    public SpeedTestReportTask(SpeedTestHelper.SpeedTestCallback callback, double value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kind 0 is progress, 1 is the upload result and 2 is upload progress. Every other kind,
        // not just 3, is treated as the download result.
        switch (kind) {
            case 0:
                callback.onDownloadProgress(value);
                break;
            case 1:
                callback.onUploadSpeed(value);
                break;
            case 2:
                callback.onUploadProgress(value);
                break;
            default:
                callback.onDownloadSpeed(value);
                break;
        }
    }
}
