/*
 * UI-thread step posted by billing.SkuDetailsCallback (kind 12, the only kind in use): copies the
 * store's formatted prices and micros into RemoveAdFragment's maps, replacing the fallback entries
 * with the same key, and renders the prices again.
 */
package ads_mobile_sdk;

import com.valtavo.lib.feature.removead.RemoveAdFragment;

import java.util.Map;

public final class RemoveAdPricesTask implements Runnable {
    public final Object target;
    public final Object prices;
    public final Object micros;
    public final int kind;

    public RemoveAdPricesTask(Object target, Object prices, Object micros, int kind) {
        this.target = target;
        this.prices = prices;
        this.micros = micros;
        this.kind = kind;
    }

    @Override
    public final void run() {
        RemoveAdFragment fragment = (RemoveAdFragment) this.target;
        if (prices != null) {
            fragment.getSkuPriceStrings().putAll((Map<String, String>) prices);
        }
        if (micros != null) {
            fragment.getSkuPriceValues().putAll((Map<String, Long>) micros);
        }
        fragment.updatePrices();
    }
}
