/*
 * Implements two callbacks for the splash, each reading the shared payload differently: a Runnable
 * for diagnostic results and a Throwable for the free option on the pro-issue dialog.
 */
package com.valtavo.lib.feature.splash;

import com.valtavo.lib.App;
import com.valtavo.lib.dialog.ErrorProDialog;
import com.valtavo.lib.troubleshooting.ConnectionDiagnosticListener;

/** Free option on the pro-issue dialog and connection diagnostic results. */
public final class SplashProDialogListener implements ErrorProDialog.FreeVersionListener, ConnectionDiagnosticListener {
    public final /* synthetic */ SplashActivity activity;
    public final /* synthetic */ Object payload;

    public /* synthetic */ SplashProDialogListener(SplashActivity splashActivity, Object obj) {
        this.activity = splashActivity;
        this.payload = obj;
    }

    @Override // com.valtavo.lib.troubleshooting.ConnectionDiagnosticListener
    public void onDiagnosticResult(boolean success) {
        Runnable runnable = (Runnable) this.payload;
        SplashActivity splashActivity = this.activity;
        // Marked finished before any check, so the flag is set even when the activity has stopped
        // or a native ad is showing.
        splashActivity.diagnosticFinished = true;
        if (!splashActivity.stopped && !App.nativeAdShown) {
            // A success with at least one ping latency retries the connection only once retryCount
            // has reached 1; with retryCount 0 nothing happens. Failure, or success with no
            // latencies, goes to onDiagnosticFailed.
            if (success && splashActivity.diagnostic.pingLatencies.size() > 0) {
                if (splashActivity.retryCount >= 1) {
                    splashActivity.retryConnection(runnable);
                    return;
                }
            } else {
                splashActivity.onDiagnosticFailed();
            }
        }
    }

    @Override // com.valtavo.lib.dialog.ErrorProDialog.FreeVersionListener
    public void onFree() {
        Throwable error = (Throwable) this.payload;
        SplashActivity splashActivity = this.activity;
        int i = SplashActivity.STATE;
        splashActivity.onStepFinished(SplashActivity.PreparingSteps.BILLING, error);
    }
}
