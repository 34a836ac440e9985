package com.valtavo.lib.feature.splash;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import actions.DelayedAction;
import actions.ErrorListener;
import actions.RetryAction;

import billing.PurchaseListener;

import callbacks.BillingStateListener;
import callbacks.CancelClickListener;
import callbacks.RemoteConfigCompleteListener;
import callbacks.RemoteConfigFailureListener;
import callbacks.RetryFailedAction;
import callbacks.ServersErrorConsumer;
import callbacks.StatisticsCallback;
import callbacks.SuccessListener;
import callbacks.UpdateDismissListener;

import cancellation.RemoteConfigCancelListener;

import clicks.DialogClickListener;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.valtavo.lib.App;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.ErrorResponse;
import com.valtavo.lib.feature.naviagation.NavigationActivity;

import config.Constants;

import dialogs.ErrorDialog;
import dialogs.OptionsDialog;
import dialogs.ViewClickListener;

import injection.AppInjector;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import listeners.DialogActionListener;

import network.ApiClient;

import okhttp3.Request;

import prefs.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import servers.ServerManager;

import update.RetryTask;
import update.UpdateDialog;

import vpn.vietnam.R;

/**
 * Splash screen that runs the startup steps: remote config, billing, ad settings, consent and ads.
 * It opens the next screen once the required steps have each reported, whether they succeeded or
 * failed.
 */
public class SplashActivity extends AppCompatActivity implements PurchaseListener {

    public static final int UNSET_CODE = 0;
    public com.android.billingclient.api.a_2 billingClient;
    public CompositeDisposable disposables;
    public FirebaseRemoteConfig remoteConfig;

    public ConsentInformation consentInformation;

    public boolean adsAllowed;

    public int step;
    public ProgressBar progressBar;

    public boolean forceKeyUsed;

    public enum LoadStep {
        IMAGE, CONFIG, BILLING, SETTING, ADS
    }

    public final HashMap<LoadStep, Boolean> stepStatus = new HashMap<>();
    public ServerManager serverManager;
    public AppPreferences appPrefs;
    public final AtomicBoolean adsInitialized = new AtomicBoolean(false);

    /**
     * Chooses the connection mode from the saved settings. A stored force key takes precedence
     * over the google flag.
     */
    public static void startAppFlow(SplashActivity activity, boolean allowAds) {
        activity.adsAllowed = allowAds;

        String forcedKey = activity.appPrefs.preferences.getString("key_force_key", "");
        if (!forcedKey.isEmpty()) {
            activity.forceKeyUsed = true;
            activity.serverManager.setConnectionMode(1);
            App.googleMode = false;
            // The key is read again and stored as UTF-8 bytes.
            App.forceKey = activity.appPrefs.preferences.getString("key_force_key", "").getBytes(StandardCharsets.UTF_8);
        } else if (activity.appPrefs.getAdSettings().getGoogle() == 1) {
            App.googleMode = true;
            if (activity.appPrefs.isPremium()) {
                ApiClient.configure(activity);
                if (allowAds) {
                    // Premium users report SETTING here only when ads are allowed.
                    activity.updateStepStatus(LoadStep.SETTING, null);
                }
            } else {
                // Non-premium google mode loads servers first and returns early. IMAGE is not
                // reported on this path; the subscribe listeners carry the flow on.
                activity.disposables.add(activity.serverManager.loadServers(false).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessListener(activity), new ServersErrorConsumer(activity, allowAds)));
                return;
            }
        } else {
            App.googleMode = false;
            ApiClient.configure(activity);
        }
        activity.updateStepStatus(LoadStep.IMAGE, null);
    }

    public final void updateStepStatus(LoadStep step, Throwable throwable) {
        // True means success. A later report for the same step overwrites the earlier one.
        stepStatus.put(step, throwable == null);

        // All recorded dots are repainted on every report. ADS has no dot.
        for (Map.Entry<LoadStep, Boolean> entry : stepStatus.entrySet()) {
            ImageView dot = null;
            switch (entry.getKey()) {
                case IMAGE:
                    dot = findViewById(R.id.dot_4);
                    break;
                case CONFIG:
                    dot = findViewById(R.id.dot_1);
                    break;
                case BILLING:
                    dot = findViewById(R.id.dot_2);
                    break;
                case SETTING:
                    dot = findViewById(R.id.dot_3);
                    break;
            }
            if (dot != null) {
                dot.setColorFilter(ContextCompat.getColor(this, entry.getValue() ? R.color.colorGreenLight : R.color.colorRed));
            }
        }

        // The `step` here is the parameter, not the field. The current step is already in the map,
        // so this fires on whichever of BILLING or SETTING reports second. A repeated report of
        // either one fires it again; initAds guards itself against running twice.
        if ((stepStatus.containsKey(LoadStep.BILLING) && step == LoadStep.SETTING) || (stepStatus.containsKey(LoadStep.SETTING) && step == LoadStep.BILLING)) {
            if (App.isLite()) {
                updateStepStatus(LoadStep.ADS, null);
            } else {
                ConsentDebugSettings params = new ConsentDebugSettings.Builder(this)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .addTestDeviceHashedId("7F3467DECA94BE935BC53470D7FE7AA9")
                        .build();
                ConsentRequestParameters debugRequest = new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .setConsentDebugSettings(params)
                        .build();
                consentInformation = UserMessagingPlatform.getConsentInformation(this);
                consentInformation.requestConsentInfoUpdate(
                        this,
                        debugRequest,
                        new SuccessListener(this),
                        new ErrorListener(this, 10)
                );

                if (consentInformation.canRequestAds()) {
                    initAds();
                }
            }
        }

        // A step counts as done once it has a key, even with a failure value. CONFIG is never
        // required: ADS, IMAGE, BILLING and SETTING are enough, so the first condition is covered
        // by the second.
        if (stepStatus.keySet().size() == LoadStep.values().length || (stepStatus.containsKey(LoadStep.ADS) && stepStatus.containsKey(LoadStep.IMAGE) && stepStatus.containsKey(LoadStep.BILLING) && stepStatus.containsKey(LoadStep.SETTING))) {
            new Handler().postDelayed(new DelayedAction(this, 3), 500);
        }
    }

    public final void showOptionsDialog() {
        OptionsDialog optionsDialog = new OptionsDialog(this);
        optionsDialog.darkTheme = serverManager.getDialogTheme() == 1;
        optionsDialog.actionListener = new DialogActionListener(this, 8);
        optionsDialog.show();
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        // Fields such as appPrefs and serverManager must be injected before onCreate reads them.
        AppInjector.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Shortcuts for quick connect
        if (!App.isLite() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Create shortcuts
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // CLEAR_TASK with no NEW_TASK flag; the action string tells the flow which shortcut
            // was used.
            Intent shortcutFastConnection = new Intent("fast", Uri.EMPTY, this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ShortcutInfo fastConnection = new ShortcutInfo.Builder(this, "id1")
                    .setShortLabel(getString(R.string.min_clients))
                    .setLongLabel(getString(R.string.min_clients))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_fast_connection))
                    .setIntent(shortcutFastConnection)
                    .build();

            Intent shortcutGoToNavigationMenu = new Intent("country", Uri.EMPTY, this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ShortcutInfo goToNavigationMenu = new ShortcutInfo.Builder(this, "id2")
                    .setShortLabel(getString(R.string.app_name))
                    .setLongLabel(getString(R.string.app_name))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_flag))
                    .setIntent(shortcutGoToNavigationMenu)
                    .build();

            ShortcutInfo connectDefault = null;

            // The default-server shortcut is offered only for a set, unrestricted and available
            // server. Otherwise only two shortcuts are published.
            if (appPrefs.getDefaultServer() != null && !appPrefs.isDefaultServerRestricted() && !appPrefs.isDefaultServerUnavailable()){
                Intent shortcutDefaultConnection = new Intent("default", Uri.EMPTY, this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                connectDefault = new ShortcutInfo.Builder(this, "id3")
                        .setShortLabel(getString(R.string.default_server))
                        .setLongLabel(getString(R.string.default_server))
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_default_server))
                        .setIntent(shortcutDefaultConnection)
                        .build();
            }

            // Add shortcuts
            shortcutManager.setDynamicShortcuts(connectDefault != null ? Arrays.asList(fastConnection, goToNavigationMenu, connectDefault) : Arrays.asList(fastConnection, goToNavigationMenu));
        }

        int theme = appPrefs.getThemeMode();

        // 0 follows the system, 1 forces light, 2 forces dark. Any other value leaves the current
        // mode.
        switch (theme) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }

        disposables = new CompositeDisposable();

        // An expired code is cleared
        String startCode;
        // The expiry is in epoch milliseconds. A missing value defaults to 0, which counts as
        // expired and clears the code.
        if (appPrefs.preferences.getLong("key_ex_time", 0L) < System.currentTimeMillis()) {
            appPrefs.setCode("");
            startCode = "";
        } else {
            startCode = appPrefs.preferences.getString("key_code", "");
        }
        Objects.requireNonNull(startCode);

        // Any error while checking the URL list is ignored, and the defaults are then not applied.
        try {
            if (serverManager.getMainUrls().getUrls().isEmpty()) {
                serverManager.setDefaultUrls(Constants.DEFAULT_SERVER_URLS);
            }
        } catch (Exception ignored) {
        }

        SharedPreferences preferences = getSharedPreferences("servers_preference", MODE_PRIVATE);
        // A manual reserve URL, if one was saved, replaces the current one. An empty string means
        // none.
        if (!preferences.getString("key_reserve_url_manual", "").isEmpty()) {
            serverManager.setManualUrl(preferences.getString("key_reserve_url_manual", ""));
        }

        // if tv
        if (App.isTv) {
            // TV skips billing, config and ad settings and goes straight to navigation.
            openNavigation();
        } else {
            // Start app flow
            billingClient = new com.android.billingclient.api.a_2(true, this, this);
            billingClient.d(new BillingStateListener(this));

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setConfigSettingsAsync(configSettings);

            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new RemoteConfigCompleteListener(this))
                    .addOnFailureListener(this, new RemoteConfigFailureListener(this))
                    .addOnCanceledListener(new RemoteConfigCancelListener(this));

            loadAdSettings();
        }

        try {
            progressBar = findViewById(R.id.progressBar);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public final void loadAdSettings() {
        ApiClient apiClient = new ApiClient();
        // The settings resource is keyed by the app id plus "-settings".
        apiClient.createApi(apiClient.createRetrofit(apiClient.getHttpClient(), serverManager.getBaseUrl(), new Gson())).getSettings(App.appId + "-settings").enqueue(new Callback<AdSettings>() {
            @Override
            public void onResponse(@NonNull Call<AdSettings> call, @NonNull Response<AdSettings> response) {
                // For HTTP 500, error 1001 only shows the error dialog. Any other error clears the
                // settings, switches to the API base URL and requests again. That repeats for as
                // long as the server keeps answering 500.
                if (response.code() == 500) {
                    try {
                        // A missing error body, or one that cannot be parsed, lands in the catch
                        // and only shows a toast.
                        ErrorResponse errorResponse = new Gson().fromJson(response.errorBody().string(), ErrorResponse.class);
                        if (errorResponse.getError() == 1001) {
                            ErrorDialog errorDialog = new ErrorDialog(SplashActivity.this, appPrefs);
                            errorDialog.errorCode = 1001;
                            errorDialog.show();
                        } else {
                            App.googleMode = true;
                            App.settingsReceived = false;
                            appPrefs.clearSettings();
                            ApiClient.switchBaseUrl(SplashActivity.this, Constants.API_BASE_URL);
                            loadAdSettings();
                        }
                    } catch (Exception e) {
                        Toast.makeText(SplashActivity.this, "Code: get settings error 2 \n" + getString(R.string.error_receive_data_from_server), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        if (response.isSuccessful()) {
                            AdSettings settings = response.body();
                            appPrefs.setAdSettings(settings);

                            // Ads are opened only when the settings enable them, they were not
                            // already allowed, and the user is not premium. When openAds is true,
                            // the version check and the SETTING report here are skipped.
                            boolean openAds = settings.getGoogle() == 1 && !adsAllowed && !appPrefs.isPremium();

                            startAppFlow(SplashActivity.this, openAds);

                            if (!openAds) {
                                int myVersion;
                                int newVersion;

                                try {
                                    // Only the second dotted component is compared. "2.15.3"
                                    // against a minimum of "2.16.0" compares 15 < 16 and asks for
                                    // an update. "3.1" against "2.9" compares 1 < 9 and also asks.
                                    // A parse error, or a name with no dot, sets both values to 0,
                                    // so no dialog appears.
                                    myVersion = Integer.parseInt(App.versionName.split("\\.")[1]);
                                    newVersion = Integer.parseInt(settings.getMinVersion().split("\\.")[1]);
                                } catch (Exception exp) {
                                    myVersion = 0;
                                    newVersion = 0;
                                }

                                boolean needShowUpdateDialog = myVersion < newVersion;

                                if (needShowUpdateDialog && !App.isLite()) {
                                    // When strict_u is 0 the dialog gets a dismiss listener so the
                                    // flow can go on after it closes. Otherwise SETTING is not
                                    // reported from this path.
                                    Dialog dialog = new UpdateDialog(SplashActivity.this, SplashActivity.this.appPrefs.getAdSettings().getStrict_u() == 0);
                                    if (SplashActivity.this.appPrefs.getAdSettings().getStrict_u() == 0)
                                        dialog.setOnDismissListener(new UpdateDismissListener(SplashActivity.this));
                                    dialog.show();
                                } else {
                                    updateStepStatus(LoadStep.SETTING, null);
                                }
                            }
                            // Send statistics
                            sendStatistics(SplashActivity.this);
                        } else {
                            // Any other non-success status goes through the URL retry ladder with
                            // the HTTP code as the error code.
                            RetryAction retryAction = new RetryAction(this, 4);
                            scheduleRetry(SplashActivity.this, retryAction, response.code());
                        }
                    } catch (Exception e) {
                        Toast.makeText(SplashActivity.this, "Code: get settings error 2 \n" + getString(R.string.error_receive_data_from_server), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AdSettings> call, @NonNull Throwable t) {
                // A network failure uses the same ladder and reports error code 3.
                RetryTask taskRunnable = new RetryTask(this, 1);
                scheduleRetry(SplashActivity.this, taskRunnable, 3);
            }
        });
    }

    public final void initAds() {
        // getAndSet makes initialization run at most once, even when the consent branch fires
        // again.
        if (adsInitialized.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this);
        // Posted half a second after MobileAds.initialize is called.
        new Handler(Looper.getMainLooper()).postDelayed(new androidx.activity.c_2(this, 7), 500);

        // Failsafe: if ads do not complete in 3s, proceed
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateStepStatus(LoadStep.ADS, new Throwable("timeout"));
            }
        }, 3000);
    }

    /**
     * Retry ladder. maxStep is the main plus reserve URL count. At step 0 the same URL is retried
     * after 3000 ms. Each later step switches to the next URL and retries after 400 ms, until step
     * reaches maxStep, when the failure action runs. Example: 2 main and 1 reserve URL give
     * maxStep 3. Step 0 retries, steps 1 and 2 switch URLs, and at step 3 the failure action runs.
     */
    public static void scheduleRetry(SplashActivity activity, Runnable taskRunnable, int errorCode) {
        int maxStep = activity.serverManager.getMainUrls().getUrls().size() + activity.serverManager.getReserveUrls().getUrls().size();
        // The manual URL button appears when the fourth attempt begins, which is before the
        // maxStep check, so it can show alongside the failure action.
        if (activity.step == 3) {
            activity.findViewById(R.id.manualBtn).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.manualBtn).setOnClickListener(new ViewClickListener(activity, 6));
        }

        if (activity.step == 0) {
            new Handler().postDelayed(taskRunnable, 3000);
            activity.step++;
        } else if (maxStep <= activity.step) {
            activity.runOnUiThread(new RetryFailedAction(activity, errorCode));
        } else {
            activity.serverManager.switchToNextUrl();
            new Handler().postDelayed(taskRunnable, 400);
            activity.step++;
        }

        // The bar runs from 0 to maxStep and shows how many attempts have been used.
        if (activity.progressBar != null) {
            activity.progressBar.setMax(maxStep);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activity.progressBar.setProgress(activity.step, true);
            } else {
                activity.progressBar.setProgress(activity.step);
            }
        }
    }

    public static void showPlayServicesError(SplashActivity activity) {
        try {
            if (!activity.isFinishing()) {
                androidx.appcompat.app.b_2.a_2 dialog = new androidx.appcompat.app.b_2.a_2(activity);
                dialog.e();
                dialog.b(R.string.google_play_services_error);
                dialog.d(R.string.update, new DialogClickListener(activity, 1));
                dialog.c(R.string.cancel, new CancelClickListener(activity));
                dialog.f();
            }
        } catch (Exception e) {
            // If the dialog cannot be built, BILLING is recorded as failed so the flow can still
            // finish.
            activity.updateStepStatus(LoadStep.BILLING, new Throwable());
        }
    }

    /**
     * Each pair is split at its first '='. A repeated name keeps the last value, and LinkedHashMap
     * keeps the first-seen order. A pair with no '=' or a URI with no query throws, which the
     * caller catches.
     */
    public static Map<String, String> parseQuery(Uri uri) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = uri.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    public final void openNavigation() {
        new Throwable("openNavigationScreen TV");
        ApiClient apiClient = new ApiClient();
        serverManager.setApi(apiClient.createApi(apiClient.createRetrofit(apiClient.getHttpClient(), serverManager.getBaseUrl(), new Gson())));

        Intent intent = new Intent(this, NavigationActivity.class);
        if (getIntent() != null) {
            intent.putExtra("action", getIntent().getAction());
            try {
                // Without a data URI or a code parameter, the code extra is left out or set to
                // null.
                intent.putExtra("code", parseQuery(getIntent().getData()).get("code"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The task is cleared only when the launch intent carries an action, such as a shortcut.
        if (getIntent() != null && getIntent().getAction() != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
    }

    public static void sendStatistics(SplashActivity activity) {
        ApiClient statApi = new ApiClient();

        // Statistics go to "stat/" plus the app id on the current base URL. The reply is handled
        // by the callback.
        Request request = new Request.Builder().url(activity.serverManager.getBaseUrl() + "stat/" + App.appId).build();

        statApi.getHttpClient().newCall(request).enqueue(new StatisticsCallback(activity));
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Pending subscriptions are dropped when the screen stops, so a server load still running
        // is abandoned.
        disposables.dispose();
    }

    @Override
    public final void onPurchasesUpdated(com.android.billingclient.api.c_2 billingResult, List<Purchase> list) {
    }
}
