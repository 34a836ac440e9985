/*
 * Handles three callbacks for a banner screen. A count update fills the servers text view, and a
 * price lookup stores the plan price in App and posts a BannerPriceTask to the UI thread. A
 * pro-status change stores the pro info and, only while launchState is 0, restarts the app.
 */
package app.banner;

import ads_mobile_sdk.BannerPriceTask;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.services.BillingClientHelper;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.feature.banner.BannerActivity;
import com.valtavo.lib.feature.splash.SplashActivity;

import io.reactivex.functions.Consumer;

import java.util.LinkedHashMap;

import kotlin.Triple;

public final class BannerCallbacks implements Consumer<Integer>, BillingClientHelper.ProListener, BillingClientHelper.SkuDetailsListener {
    public final BannerActivity activity;

    public BannerCallbacks(BannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Integer i) {
        BannerActivity activity = this.activity;
        TextView tvCountdown = activity.serversCountView;
        // The integer is substituted into the banner_pro_servers format string.
        tvCountdown.setText(String.format(activity.getString(R.string.banner_pro_servers), i));
    }

    @Override
    public void onSkuDetails(LinkedHashMap prices, LinkedHashMap microPrices) {
        BannerActivity bannerActivity = this.activity;
        if (prices != null) {
            try {
                // Any failure in the lookup or the String cast is printed and skipped, leaving
                // App.planPrice unchanged.
                App.planPrice = (String) prices.get(bannerActivity.getResources().getString(R.string.offer_price_product_id));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Posted even when prices is null, so the UI task always runs.
        bannerActivity.runOnUiThread(new BannerPriceTask(bannerActivity, 11));
    }

    @Override
    public void onProChanged(boolean isPro, Triple triple, Throwable th) {
        BannerActivity bannerActivity;
        if (triple != null) {
            int i = BannerActivity.DEFAULT_VALUE;
            App.proInfo = triple;
        }
        bannerActivity = this.activity;
        // Setting launchState to 1 below makes this restart happen at most once.
        if (bannerActivity.launchState != 0 || !isPro) {
            return;
        }
        // Pro just became active: remember it and restart the app from the splash screen
        bannerActivity.launchState = 1;
        Intent intent = new Intent(bannerActivity, SplashActivity.class);
        // These are Intent.FLAG_ACTIVITY_CLEAR_TASK and FLAG_ACTIVITY_NEW_TASK, so the splash
        // screen starts a fresh task.
        intent.addFlags(32768 | 268435456);
        new Handler(Looper.getMainLooper()).postDelayed(() -> bannerActivity.startActivity(intent), 100L);
    }


}
