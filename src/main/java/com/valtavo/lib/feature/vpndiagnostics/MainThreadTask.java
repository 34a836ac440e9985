/*
 * Main-thread runnable whose kind decides how the single target object is cast and used. A target
 * of the wrong type for the kind fails with ClassCastException only when the task runs, not when
 * it is created.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * Runnable posted to the main thread; {@code kind} selects the work:
 *
 *  - case 0: marks the speed-test worker as finished.
 *  - case 1: reports "Ping failed" to a {@link SpeedTestHelper.SpeedTestCallback}.
 *  - case 2: reports "No servers found" to a {@link SpeedTestServerFetcher.ServerFetchCallback}.
 *  - case 3: plays a short scale-up animation on a TextView.
 *  - default: clears the presenter's pending refresh and refreshes the view.
 */
public final class MainThreadTask implements Runnable {

    public final int kind;
    public final Object target;

    public MainThreadTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SpeedTestHelper helper = (SpeedTestHelper) target;
                // Drops the helper's worker reference and clears the running flag together, so the
                // helper holds no finished worker and shows no test in progress.
                helper.worker = null;
                helper.running = false;
                return;
            case 1:
                ((SpeedTestHelper.SpeedTestCallback) target).onError("Ping failed");
                return;
            case 2:
                ((SpeedTestServerFetcher.ServerFetchCallback) target).onError("No servers found");
                return;
            case 3:
                TextView view2 = (TextView) target;
                // Skips the animation for a detached view. When attached, the view starts at 0.97
                // scale and grows back to 1.0 over 280 ms on a decelerating curve.
                if (view2.isAttachedToWindow()) {
                    // The pivot is at 88% of the width and half the height; for a 200 px wide view
                    // the scale centres on x = 176.
                    view2.setPivotX(view2.getWidth() * 0.88f);
                    view2.setPivotY(view2.getHeight() * 0.5f);
                    view2.setScaleX(0.97f);
                    view2.setScaleY(0.97f);
                    view2.animate().scaleX(1.0f).scaleY(1.0f).setDuration(280L).setInterpolator(new DecelerateInterpolator(1.4f)).start();
                }
                return;
            default:
                VpnDiagnosticsPresenterImpl impl = (VpnDiagnosticsPresenterImpl) target;
                // The pending refresh is cleared before the attach check, so it is dropped even
                // when no view is attached and restoreFromCache is skipped.
                impl.pendingRefresh = null;
                if (impl.isViewAttached()) {
                    impl.view.restoreFromCache();
                }
                return;
        }
    }
}
