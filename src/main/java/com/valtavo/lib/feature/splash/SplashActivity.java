/*
 * Runs the start screen. It injects dependencies, publishes launcher shortcuts, and applies the
 * saved night mode and key. Away from a TV it then starts parallel loads for billing status,
 * remote config, ad settings, server list, server count and license, whose results report into one
 * shared step map. completeStep records each report, colours that step's dot, starts consent once
 * billing and settings have both reported, and schedules the move onward when the required steps
 * are in. runNextStep passes the launch intent's action and its "code" query parameter to
 * NavigationActivity, then closes this screen.
 */
package com.valtavo.lib.feature.splash;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.services.BillingClientHelper;
import com.services.RemoteConfigHelper;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.consent.GoogleMobileAdsConsentManager;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.repo.Repository;
import com.valtavo.lib.dialog.ManualActivationDialog;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.feature.naviagation.UpdateAppDialog;
import com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager;
import com.valtavo.lib.troubleshooting.EmergencyMode;

import dagger.android.AndroidInjection;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

public class SplashActivity extends AppCompatActivity {

    /** Read by the helpers of this screen; it holds no state of its own. */
    public static int STATE;
    /**
     * Created in onCreate; every Rx load of this screen is added here, so a single dispose ends
     * them all.
     */
    public CompositeDisposable disposables;

    /**
     * Assigned at the end of onCreate, so it is null while the loads before it are being started.
     */
    public ProgressBar progressBar;

    /**
     * IMAGE is reported by the server-list load and SETTING by the ad-settings path; ADS has no
     * status dot on screen.
     */
    public enum PreparingSteps {
        IMAGE, CONFIG, BILLING, SETTING, ADS
    }

    /** Holds the answer to the notification permission request. */
    public static final class PermissionState {
        public boolean denied;

        public void update(boolean denied) {
            this.denied = denied;
        }
    }

    /**
     * A key being present means the step has reported. The value is true on success and false when
     * an error came with it. The gates below test only presence, so a failed step still lets the
     * start move on.
     */
    public final HashMap<PreparingSteps, Boolean> stepStatus = new HashMap<>();
    @Inject
    public Repository repository;
    @Inject
    public SettingPreferences settingPreferences;
    public RemoteConfigHelper remoteConfigHelper;
    public final PermissionState permissionState = new PermissionState();
    public EmergencyMode emergencyHelper;
    public ConnectionDiagnosticManager diagnostic;
    public boolean settingsRetried;
    public int failedAttempts;
    public boolean billingChecked;
    public boolean proErrorDialogShown;
    public boolean continueClicked;
    /**
     * Kept in step with the visible state by onStart and onStop.
     */
    public boolean stopped;
    /**
     * Raised when a connection diagnostic starts; the diagnostic guard allows that once per
     * activity instance.
     */
    public int retryCount;
    public boolean diagnosticFinished;

    /**
     * Entry point for step reports; it does the same as completeStep.
     */
    public final void onStepFinished(PreparingSteps step, Throwable throwable) {
        completeStep(step, throwable);
    }

    public final void completeStep(PreparingSteps step, Throwable throwable) {
        // A null throwable counts as success, and a second report for the same step overwrites the
        // first.
        stepStatus.put(step, throwable == null);

        // Every reported step is recoloured on each call, not just the new one, so map order does
        // not matter.
        for (Map.Entry<PreparingSteps, Boolean> entry : stepStatus.entrySet()) {
            ImageView dot = null;
            switch (entry.getKey()) {
                case IMAGE:
                    // The dots are not numbered in enum order: CONFIG uses dot_1, BILLING dot_2,
                    // SETTING dot_3 and IMAGE dot_4. ADS matches no case, so dot stays null and
                    // nothing is tinted.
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

        // The `step` here is the parameter. The current step is already in the map, so this fires
        // on whichever of BILLING or SETTING reports second: consent is gathered, then ads start.
        if ((stepStatus.containsKey(PreparingSteps.BILLING) && step == PreparingSteps.SETTING) || (stepStatus.containsKey(PreparingSteps.SETTING) && step == PreparingSteps.BILLING)) {
            GoogleMobileAdsConsentManager.gatherConsent(this, new SplashCallbacks(this, 3));
        }

        // The second half of the test is met whenever the first is, so CONFIG is never required.
        // For example, with ADS, IMAGE, BILLING and SETTING reported but no CONFIG, the start
        // still goes on.
        if (stepStatus.keySet().size() == PreparingSteps.values().length || (stepStatus.containsKey(PreparingSteps.ADS) && stepStatus.containsKey(PreparingSteps.IMAGE) && stepStatus.containsKey(PreparingSteps.BILLING) && stepStatus.containsKey(PreparingSteps.SETTING))) {
            // The Handler uses the looper of the calling thread. That is the main thread here,
            // since the step reports are observed on it.
            new Handler().postDelayed(new SplashDelayedTask(this, 3), 500);
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        // Fields such as settingPreferences and repository must be injected before onCreate reads them.
        AndroidInjection.inject(this);
        // Runs after injection, so the fields that layout setup reads are already set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The same root view is looked up for the insets listener and for the click listener
        // below.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.splash_root), new SplashCallbacks(findViewById(R.id.splash_root), 5));
        // A tap anywhere on the screen goes to SplashClickListener.
        findViewById(R.id.splash_root).setOnClickListener(new SplashClickListener(this));

        // Shortcuts for quick connect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Create shortcuts
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // Each shortcut relaunches this activity with its own action string ("fast", "country"
            // or "default"), and runNextStep passes that action on to NavigationActivity.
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

            // Stays null when no server is saved, which picks the two-item list below.
            ShortcutInfo connectDefault = null;

            // The default-server shortcut is offered only when a server is saved. Otherwise only
            // two shortcuts are published.
            if (settingPreferences.getServer() != null) {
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

        // 0 follows the system setting. Values other than 0, 1 and 2 leave the night mode as it
        // was.
        int theme = settingPreferences.prefs.getInt("key_theme", 0);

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
        // A missing expiry reads as 0, which is always before now, so a code with no expiry is
        // cleared as well.
        if (settingPreferences.prefs.getLong("key_ex_time", 0L) < System.currentTimeMillis()) {
            settingPreferences.saveCode("");
            startCode = "";
        } else {
            startCode = settingPreferences.prefs.getString("key_code", "");
        }
        Objects.requireNonNull(startCode);

        // The key the dashboard checks for a start that went through here: a stored force key
        // when there is one, else the app's own config id.
        String forcedKey = settingPreferences.prefs.getString("key_force_key", "");
        App.configKey = (forcedKey.isEmpty() ? App.configVersion : forcedKey).getBytes(StandardCharsets.UTF_8);

        SharedPreferences preferences = getSharedPreferences("servers_preference", MODE_PRIVATE);
        // The manual reserve URL is kept in its own preferences file and is passed to the
        // repository only when it is non-empty.
        if (!preferences.getString("key_reserve_url_manual", "").isEmpty()) {
            repository.setManualUrl(preferences.getString("key_reserve_url_manual", ""));
        }

        // Runtime notification permission exists from API 33 on. Registering in onCreate works
        // because launchers must be registered before the activity is started.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new SplashCallbacks(this, 1));
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // if tv
        if (App.isTelevision()) {
            // On a TV every load is skipped and navigation opens at once.
            runNextStep();
        } else {
            // Start app flow
            BillingClientHelper.getInstance(this).addProListener((isPro, billingInfo, error) -> runOnUiThread(new ProCheckRunnable(this, billingInfo, error, isPro)));

            remoteConfigHelper = new RemoteConfigHelper();
            remoteConfigHelper.initialize();
            // Success and failure go to the same callback kind.
            remoteConfigHelper.completeListener = new SplashCallbacks(this, 2);
            remoteConfigHelper.failureListener = new SplashCallbacks(this, 2);
            remoteConfigHelper.fetchConfig(this);

            // Ad settings, server list, server count and license all load at the same time; only
            // their step reports decide when the start moves on.
            loadSettings();

            // Any successful list marks IMAGE done, empty or not; an error goes to callback kind
            // 0.
            disposables.add(repository.loadServers(false).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(servers -> completeStep(PreparingSteps.IMAGE, null), new SplashCallbacks(this, 0)));
            // Errors from this load and the license load are only printed. Neither one reports a
            // step, so neither holds up the start.
            disposables.add(repository.getServerCount().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SplashCallbacks(this, 8), Throwable::printStackTrace));
            disposables.add(repository.checkLicense().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SplashCallbacks(this, 9), Throwable::printStackTrace));
        }

        try {
            // Assigned after the loads have started; their results come back on the main thread,
            // so they cannot run before this line.
            progressBar = findViewById(R.id.progressBar);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Success goes to callback kind 6 and errors to kind 7. continueLaunch calls this again to run
     * the load once more.
     */
    public final void loadSettings() {
        disposables.add(repository.fetchAdSettings().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SplashCallbacks(this, 6), new SplashCallbacks(this, 7)));
    }

    /**
     * Cached settings go through applyAdSettings like fresh ones. An error marks SETTING as
     * failed, which still counts as reported.
     */
    public final void loadFallbackSettings() {
        disposables.add(repository.getCachedAdSettings().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(settings -> applyAdSettings(settings, false), error -> completeStep(PreparingSteps.SETTING, error)));
    }

    public final void applyAdSettings(AdSettings settings, boolean fresh) {
        // The settings are saved before the version check, so they are kept even when the update
        // dialog stops the start.
        settingPreferences.saveAdSettings(settings);
        int myVersion;
        int newVersion;

        try {
            // The first dotted component is compared, and the second only when the first ones are
            // equal. "2.15.3" against a minimum of "2.16.0" compares 15 < 16 and asks for an
            // update. "3.1" against "2.9" compares 3 > 2 and does not ask. A parse error, or a
            // name with no dot where the first components are equal, sets both values to 0, so no
            // dialog appears.
            String[] mine = App.appVersionName.split("\\.");
            String[] required = settings.getMinVersion().split("\\.");
            int part = Integer.parseInt(mine[0]) == Integer.parseInt(required[0]) ? 1 : 0;
            myVersion = Integer.parseInt(mine[part]);
            newVersion = Integer.parseInt(required[part]);
        } catch (Exception exp) {
            myVersion = 0;
            newVersion = 0;
        }

        boolean needShowUpdateDialog = myVersion < newVersion;

        if (needShowUpdateDialog) {
            // With strict_u 0 the dialog is built with true and gets a dismiss listener that lets
            // the start go on. With any other value no listener is set and SETTING is never
            // reported from here, so the splash goes no further on this path.
            UpdateAppDialog dialog = new UpdateAppDialog(this, settings.getStrict_u() == 0);
            if (settings.getStrict_u() == 0)
                dialog.setOnDismissListener(new SplashDismissListener(this));
            dialog.show();
        } else {
            // Only an up-to-date version reports SETTING from here.
            completeStep(PreparingSteps.SETTING, null);
        }
    }

    /** Goes on with the start after the activation check or a manual key. */
    public final void continueLaunch() {
        loadSettings();
    }

    public final void onContinueClicked() {
        // A tap moves on once every required step has reported.
        if (stepStatus.containsKey(PreparingSteps.ADS) && stepStatus.containsKey(PreparingSteps.IMAGE) && stepStatus.containsKey(PreparingSteps.BILLING) && stepStatus.containsKey(PreparingSteps.SETTING)) {
            runNextStep();
        }
    }

    public final void startFallback() {
        // Moves on at once, whatever the step map holds.
        runNextStep();
    }

    public final void showManualConfig() {
        // The dialog's two callbacks share kind 4.
        new ManualActivationDialog(this, new SplashCallbacks(this, 4), new SplashCallbacks(this, 4)).show();
    }

    public final void showError(int code) {
        // Stops a dialog from being shown on a window that is already closing.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_receive_data_from_server) + "\nCode: " + code)
                .setPositiveButton(R.string.retry, (dialog, which) -> recreate())
                .show();
    }

    /**
     * Splits the query on "&" and each pair at its first "=", then URL-decodes both sides. For
     * example, "code=ab%20c&x=1" gives {code=ab c, x=1}, in that order, and a repeated key keeps
     * its last value. A URI with no query, or a pair with no "=", throws; runNextStep catches
     * this, so no code extra is added.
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

    /** Asks for the VPN permission and starts the emergency profile; a refusal shows error 4405. */
    public final ActivityResultLauncher<Void> emergencyLauncher = registerForActivityResult(new com.github.shadowsocks.utils.StartService(), failed -> {
        // Only a refused or failed start leads to the kind-0 lazy string.
        if (failed) {
            new SplashLazyString(this, 0).invoke();
        }
    });

    /**
     * The ad settings failed again after their retry. The first time, the connection is diagnosed
     * (the result goes to SplashProDialogListener); after that the fallback settings are used.
     */
    public final void onSettingsFailed() {
        // The first failure starts a diagnostic. Any later failure, once a diagnostic exists, goes
        // straight to the cached settings.
        if (diagnostic != null) {
            loadFallbackSettings();
            return;
        }
        retryCount++;
        // The repository's reserve URLs are given to the diagnostic as a Gson JSON string.
        diagnostic = new ConnectionDiagnosticManager(this, new com.google.gson.Gson().toJson(repository.getReserveUrls()), repository);
        // SplashProDialogListener gets a retry runnable, which retryConnection runs when a target
        // answers.
        diagnostic.setCompletionListener(new SplashProDialogListener(this, new SplashRetryRunnable(this, 0)));
        diagnostic.runConnectionCheck();
    }

    /** A target answered in time: the dialog goes and the settings are loaded again. */
    public final void retryConnection(Runnable retry) {
        // The dialog is dismissed before the retry starts, so it does not stay over the new load.
        diagnostic.dismissProcessingDialog();
        retry.run();
    }

    /** Nothing answered: emergency mode connects the profile of the remote config, once. */
    public final void onDiagnosticFailed() {
        // An emergency session that is already active is left alone, so repeated failures do not
        // start another.
        if (emergencyHelper != null && emergencyHelper.getState().isActive()) {
            return;
        }
        emergencyHelper = new EmergencyMode(this, new SplashCallbacks(this, 2), new SplashLazyString(this, 1));
        // The launcher field is passed in so EmergencyMode can ask for the VPN permission through
        // this activity.
        emergencyHelper.start(this, emergencyLauncher);
        // Without a config the manual entry is offered (SplashDelayedTask kind 2 checks the flag).
        runOnUiThread(new SplashDelayedTask(this, 2));
    }

    /** Back on the checking dialog leaves the app. */
    public final void handleDiagnosticBack() {
        finish();
    }

    public final void runNextStep() {
        if (isFinishing()) {
            return;
        }
        // The action and code are read from the intent that started this screen, such as a
        // shortcut or a deep link.
        Intent intent = new Intent(this, NavigationActivity.class);
        if (getIntent() != null) {
            // For a plain start the action may be null; it is passed on as it is.
            intent.putExtra("action", getIntent().getAction());
            try {
                intent.putExtra("code", parseQuery(getIntent().getData()).get("code"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The new and clear task flags are added whenever the launching intent carries an action.
        if (getIntent() != null && getIntent().getAction() != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        // Finishing means Back from navigation does not come back to the splash.
        finish();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Cleared here and set in onStop, so the flag is true only while the screen is not
        // visible.
        stopped = false;
    }

    @Override
    public final void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pending subscriptions are dropped when the screen goes; a brief stop keeps them running.
        disposables.dispose();
    }
}
