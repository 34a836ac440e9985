/*
 * One SKU-details listener serves two screens, picked by kind. Both branches read the product id
 * stored under a string-resource key from productIds into the shared static App.planPrice. Each
 * branch then posts follow-up work to the UI thread for its screen.
 */
package billing;

import ads_mobile_sdk.RemoveAdPricesTask;
import ads_mobile_sdk.BannerPriceTask;

import androidx.fragment.app.Fragment;

import com.services.BillingClientHelper;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.feature.banner.BannerActivity;
import com.valtavo.lib.feature.removead.RemoveAdFragment;

import java.util.LinkedHashMap;

public final class SkuDetailsCallback implements BillingClientHelper.SkuDetailsListener {
    /**
     * 0 selects the BannerActivity branch, and any other value treats target as a
     * RemoveAdFragment.
     */
    public final int kind;
    /**
     * Must match the type that kind selects, or the cast in onSkuDetails throws
     * ClassCastException.
     */
    public final Object target;

    public SkuDetailsCallback(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // com.services.BillingClientHelper.SkuDetailsListener
    public final void onSkuDetails(LinkedHashMap productIds, LinkedHashMap skuDetails) {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                BannerActivity bannerActivity = (BannerActivity) obj;
                // With null productIds, App.planPrice keeps its previous value, but the UI work
                // below still runs.
                if (productIds != null) {
                    try {
                        App.planPrice = (String) productIds.get(bannerActivity.getResources().getString(R.string.offer_price_product_id));
                    } catch (Exception e) {
                        // A missing resource or a non-String value is only logged, so the screen
                        // update still happens.
                        e.printStackTrace();
                    }
                }
                // runOnUiThread lets the follow-up touch views whatever thread delivered this
                // callback.
                bannerActivity.runOnUiThread(new BannerPriceTask(bannerActivity, 11));
                return;
            default:
                Fragment removeAdFragment = (RemoveAdFragment) obj;
                if (productIds != null) {
                    try {
                        App.planPrice = (String) productIds.get(removeAdFragment.getResources().getString(R.string.offer_price_product_id));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A fragment detached from its activity gets no UI update, though the product id
                // is still stored.
                if (removeAdFragment.getActivity() != null) {
                    removeAdFragment.getActivity().runOnUiThread(new RemoveAdPricesTask(removeAdFragment, productIds, skuDetails, 12));
                    return;
                }
                return;
        }
    }
}
