/*
 * UI-thread step posted by billing.SkuDetailsCallback (kind 11, the only kind in use): once prices
 * arrive, the banner shows the plan price that the callback stored in App.planPrice.
 */
package ads_mobile_sdk;

import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.feature.banner.BannerActivity;

public final class BannerPriceTask implements Runnable {
    public final Object target;
    public final int kind;

    public BannerPriceTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BannerActivity bannerActivity = (BannerActivity) this.target;
        String price = App.planPrice;
        // A finishing screen, a view not yet bound or no price leaves the text as it is.
        if (bannerActivity.isFinishing() || bannerActivity.priceView == null || price == null || price.isEmpty()) {
            return;
        }
        bannerActivity.priceView.setText(String.format(bannerActivity.getString(R.string.pro_purchase_hint), price));
    }
}
