/*
 * Deferred billing callback that reports one outcome to the PaywallBillingHelper's listener,
 * chosen by mode. Modes 0, 3 and 6 report an error, and modes 2 and 5 report a cancellation, both
 * as a failed purchase. Mode 1 switches loading on, mode 8 reports a pending purchase (runOnMain in
 * tryPendingPurchase), and modes 4, 7 and every other mode switch loading off and report
 * completion. Each mode returns Unit so it fits a Function0 call
 * site.
 */
package com.valtavo.lib.feature.paywall;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class PaywallBillingAction implements Function0<Unit> {
    public final /* synthetic */ int mode;
    public final /* synthetic */ PaywallBillingHelper helper;

    /**
     * The helper comes first and the mode second, the reverse of the other mode-based classes
     * here.
     */
    public /* synthetic */ PaywallBillingAction(PaywallBillingHelper paywallBillingHelper, int i) {
        this.mode = i;
        this.helper = paywallBillingHelper;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        int i = this.mode;
        switch (i) {
            case 0:
                // The error and cancel modes leave the loading state untouched; only the
                // completion modes clear it.
                this.helper.listener.onPurchaseFailed();
                return Unit.INSTANCE;
            case 1:
                this.helper.listener.setLoading(true);
                return Unit.INSTANCE;
            case 2:
                this.helper.listener.onPurchaseFailed();
                return Unit.INSTANCE;
            case 3:
                this.helper.listener.onPurchaseFailed();
                return Unit.INSTANCE;
            case 4:
                PaywallBillingHelper paywallBillingHelper = this.helper;
                // Loading is cleared before onFinished, so the listener is no longer in a loading
                // state when it handles completion.
                paywallBillingHelper.listener.setLoading(false);
                paywallBillingHelper.listener.onPurchaseCompleted();
                return Unit.INSTANCE;
            case 5:
                this.helper.listener.onPurchaseFailed();
                return Unit.INSTANCE;
            case 6:
                this.helper.listener.onPurchaseFailed();
                return Unit.INSTANCE;
            case 7:
                PaywallBillingHelper paywallBillingHelper2 = this.helper;
                paywallBillingHelper2.listener.setLoading(false);
                paywallBillingHelper2.listener.onPurchaseCompleted();
                return Unit.INSTANCE;
            case 8:
                this.helper.listener.onPurchasePending();
                return Unit.INSTANCE;
            default:
                PaywallBillingHelper paywallBillingHelper3 = this.helper;
                paywallBillingHelper3.listener.setLoading(false);
                paywallBillingHelper3.listener.onPurchaseCompleted();
                return Unit.INSTANCE;
        }
    }
}
