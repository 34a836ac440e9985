/*
 * Full-screen offer for a pro purchase, showing title, price and disclaimer text, a privacy-policy
 * link and a purchase button. Purchases are handed to the shared BillingClientHelper. onCreate
 * injects the Repository, binds views, registers two billing listeners, and subscribes to the
 * repository's filtered server stream on a background scheduler, with results delivered on the
 * main thread. onDestroy removes the listeners and disposes the subscription. Before any of this,
 * attachBaseContext may switch to an English locale based on a stored flag.
 */
package com.valtavo.lib.feature.banner;

import app.banner.BannerCallbacks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import billing.SkuDetailsCallback;

import com.google.gson.Gson;
import com.services.BillingClientHelper;
import com.valtavo.lib.App;
import com.valtavo.lib.CallbackDispatcher;
import com.valtavo.lib.Preferences;
import com.valtavo.lib.R;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.repo.Repository;
import com.valtavo.lib.feature.splash.SplashCallbacks;
import com.valtavo.lib.util.LocaleHelper;
import com.valtavo.lib.util.ViewUtils;

import dagger.android.AndroidInjection;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableFilter;
import io.reactivex.internal.operators.flowable.FlowableMap;
import io.reactivex.internal.operators.flowable.FlowableObserveOn;
import io.reactivex.internal.operators.flowable.FlowableSubscribeOn;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

import me.drakeet.support.toast.ToastCompat;

public class BannerActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;

    /**
     * 0 until a pro status seen by BannerCallbacks has restarted the app once; then 1, so later
     * pro callbacks do not restart it again.
     */
    public int launchState = 0;

    /**
     * Created in onCreate with this activity and action 0, registered on billingClient, and
     * removed again in onDestroy.
     */
    public SkuDetailsCallback purchaseListener;

    public BannerCallbacks billingStateListener;

    /**
     * Holds the server-stream subscription so onDestroy can cancel it.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set by AndroidInjection.inject at the start of onCreate, and null before that.
     */
    @Inject
    public Repository repository;

    /**
     * Obtained from BillingClientHelper.Companion.getInstance; this activity only adds and removes
     * its own listeners on it.
     */
    public BillingClientHelper billingClient;

    public TextView priceView;

    public TextView linkView;

    public TextView subtitleView;

    public TextView disclaimerView;

    /** Shows the number of PRO servers that the server stream delivers (BannerCallbacks.accept). */
    public TextView serversCountView;

    @Override
    public final void attachBaseContext(Context newBase) {
        boolean isEnglishLanguage;

        // Reads "key_eng" before the activity has resources of its own; any failure while reading
        // falls back to false, which keeps the device locale.
        try {
            SettingPreferences pref = new SettingPreferences(newBase, new Gson());
            isEnglishLanguage = pref.prefs.getBoolean("key_eng", false);
        } catch (Exception ignored) {
            isEnglishLanguage = false;
        }

        // Wrapping the base context here is what makes every later getString in this activity
        // resolve English strings.
        if (isEnglishLanguage) {
            super.attachBaseContext(LocaleHelper.applyEnglish(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bannerClose) {
            finish();
        } else if (id == R.id.bannerPurchase) {
            // Subscription status 1 blocks the purchase and shows the unlock_pro_package message
            // instead of starting billing.
            if (repository.getSubscriptionStatus() == 1) {
                // API 25 (N_MR1) shows the message through ToastCompat, and every other release
                // uses the platform Toast.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    ToastCompat.makeText(App.instance, getString(R.string.unlock_pro_package), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(App.instance, getString(R.string.unlock_pro_package),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // The product id is the pro_banner string resource, and the activity is passed as
                // the host for the billing flow.
                billingClient.startPurchase(this.getResources().getString(R.string.pro_banner), this, true);
            }
        } else if (id == R.id.privacyPolicy) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
            // If no app can open the privacy-policy address, a long toast is shown instead of
            // letting ActivityNotFoundException escape.
            try {
                startActivity(browserIntent);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(App.instance, getString(R.string.message_play_intent), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so repository is set before anything else in the
        // activity can use it.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_skip);
        priceView = findViewById(R.id.bannerPriceText);
        linkView = findViewById(R.id.privacyPolicy);
        subtitleView = findViewById(R.id.bannerItemText);
        disclaimerView = findViewById(R.id.disclaimerUnlimitedText);
        serversCountView = findViewById(R.id.bannerServersCount);

        // The subtitle and disclaimer views are optional in the layout. Both use App.bannerTitle;
        // the disclaimer passes that title with banner_item_text appended as the single format
        // argument.
        if (subtitleView != null) {
            subtitleView.setText(App.bannerTitle);
        }

        if (disclaimerView != null) {
            disclaimerView.setText(
                    String.format(getString(R.string.disclaimer_unlimited_text_skip), App.bannerTitle + getString(R.string.banner_item_text)));
        }

        // Without a movement method, links inside the privacy-policy text would not respond to
        // taps.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());

        ImageButton closeButton = findViewById(R.id.bannerClose);
        closeButton.setOnClickListener(this);

        FrameLayout purchaseButton = findViewById(R.id.bannerPurchase);
        purchaseButton.setOnClickListener(this);

        // These exact instances must be kept, because onDestroy removes them by reference.
        purchaseListener = new SkuDetailsCallback(this, 0);
        billingStateListener = new BannerCallbacks(this);

        billingClient = BillingClientHelper.Companion.getInstance(this);
        billingClient.addSkuDetailsListener(purchaseListener);
        billingClient.addProListener(billingStateListener);

        Preferences preferences = new Preferences(this);
        // loadServers receives true only when preferences.getMode() returns 0. Each server list
        // is narrowed to its non-FREE (PRO) servers.
        Flowable flowable = ((Flowable) repository.loadServers(
                preferences.getMode() == 0)).flatMap(new CallbackDispatcher(3));

        // map to the count, drop zero counts, subscribe on a background scheduler and observe on
        // the main thread
        FlowableMap mapped = new FlowableMap<>(flowable, list -> ((java.util.List) list).size());
        FlowableFilter filtered = new FlowableFilter<>(mapped, new CallbackDispatcher(15));
        // The filtered stream is subscribed on Schedulers.io() and observed on the Android main
        // thread.
        Scheduler subscribeScheduler = Schedulers.io();
        ObjectHelper.requireNonNull(subscribeScheduler, "scheduler is null");
        FlowableSubscribeOn subscribed = new FlowableSubscribeOn<>(filtered, subscribeScheduler, true);
        Scheduler observeScheduler = AndroidSchedulers.mainThread();
        int bufferSize = Flowable.bufferSize();
        // These are the same null and positive checks that Flowable.subscribeOn and observeOn
        // apply before building these operators.
        ObjectHelper.verifyPositive(bufferSize, "bufferSize");

        Disposable disposable = new FlowableObserveOn(subscribed, observeScheduler, false, bufferSize)
                .subscribe(new BannerCallbacks(this), new CallbackDispatcher(6));

        // Adding the Disposable here is what lets onDestroy stop the stream.
        disposables.add(disposable);

        // The price is the last one the SKU-details callback stored (App.planPrice); the
        // callback (ads_mobile_sdk.BannerPriceTask) sets it again whenever new prices arrive.
        priceView.setText(String.format(getString(R.string.pro_purchase_hint),
                App.planPrice));

        Configuration configuration = this.getResources().getConfiguration();
        View content = this.findViewById(R.id.spaceTop);

        // In landscape, spaceTop is given the full screen height from ViewUtils, pushing the
        // content below it downward.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && content != null) {
            ViewGroup.LayoutParams sheetLp = content.getLayoutParams();
            int height = ViewUtils.getScreenHeight(this);
            sheetLp.height = height;
        }

        // On API 35 and above, the window draws behind the system bars, and the content root's
        // insets listener pads bottomSheetCard by the system bars.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            View decorView = findViewById(android.R.id.content);
            View contentView = findViewById(R.id.bottomSheetCard);
            ViewCompat.setOnApplyWindowInsetsListener(decorView, new SplashCallbacks(contentView, 6));
        }
    }

    @Override
    public final void onDestroy() {
        // The helper is shared, so the listeners are removed here; otherwise it would keep
        // references to this destroyed activity.
        if (billingClient != null) {
            if (purchaseListener != null) {
                billingClient.skuDetailsListeners.remove(purchaseListener);
            }
            if (billingStateListener != null) {
                billingClient.removeProListener(billingStateListener);
            }
        }

        super.onDestroy();

        // Disposing stops any further server-stream callbacks from reaching the finished activity.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }
}
