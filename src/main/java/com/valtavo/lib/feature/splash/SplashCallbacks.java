/*
 * Puts the splash screen's listener roles in one class: remote config completion and failure, ad
 * consent, emergency VPN state, permission results, manual activation dialogs, window insets, and
 * Rx consumers whose behaviour depends on kind. Each role casts the stored reference to the type
 * it needs. It then reports progress by calling completeStep with a PreparingSteps value and an
 * optional error, or it restarts settings loading. Settings loading gets one retry, tracked in the
 * activity's settingsRetried flag, and after that it switches to fallback settings.
 */
package com.valtavo.lib.feature.splash;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.services.RemoteConfigHelper;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.analytics.FirebaseAnalyticsHelper;
import com.valtavo.lib.consent.GoogleMobileAdsConsentManager;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.dialog.ManualActivationDialog;
import com.valtavo.lib.dialog.ManualActivationDialogTV;
import com.valtavo.lib.troubleshooting.EmergencyMode;
import com.valtavo.lib.troubleshooting.EmergencyModeCallback;
import com.valtavo.lib.util.SafeInsets;

import io.reactivex.functions.Consumer;

public final class SplashCallbacks implements Consumer<Object>, RemoteConfigHelper.RemoteConfigHelperCompleteListener, RemoteConfigHelper.RemoteConfigHelperFailureListener, GoogleMobileAdsConsentManager.OnConsentGatheringFinishedListener, EmergencyModeCallback, ActivityResultCallback, ManualActivationDialogTV.ManualListener, ManualActivationDialog.ManualListener, ManualActivationDialog.CloseListener, OnApplyWindowInsetsListener {
    /**
     * Only accept() reads this. The other callbacks behave the same for every kind.
     */
    public final int kind;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it. The insets listener
     * casts it to View, and every other callback casts it to SplashActivity.
     */
    public final KeyEvent.Callback activity;

    public SplashCallbacks(KeyEvent.Callback activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onComplete(String error, Throwable cause) {
        SplashActivity activity = (SplashActivity) this.activity;
        // An empty error string means no message is stored. The CONFIG step still completes below
        // with whatever cause was passed.
        if (!error.isEmpty()) {
            activity.repository.saveReserveUrls(error);
        }

        FirebaseRemoteConfig remoteConfig = activity.remoteConfigHelper.remoteConfig;
        // When there is no remote config instance, the value is treated as empty and nothing is
        // stored.
        String emergencyConfig = remoteConfig == null ? "" : remoteConfig.getString("emergency_config");
        if (!emergencyConfig.isEmpty()) {
            activity.repository.saveEmergencyConfig(emergencyConfig);
        }
        activity.completeStep(SplashActivity.PreparingSteps.CONFIG, cause);
    }

    @Override
    public void accept(Object obj) {
        int kind = this.kind;
        SplashActivity splashActivity = (SplashActivity) this.activity;
        switch (kind) {
            case 0:
                Throwable th = (Throwable) obj;
                th.printStackTrace();
                Toast.makeText(App.instance, splashActivity.getString(R.string.url_message, splashActivity.getString(R.string.developer_terms_link)), Toast.LENGTH_SHORT).show();
                // IMAGE is completed with the error, so startup keeps going after the toast.
                splashActivity.completeStep(SplashActivity.PreparingSteps.IMAGE, th);
                return;
            case 6: // AdSettings loaded
                AdSettings settings = (AdSettings) obj;
                // Clearing the flag gives a later Firestore error a fresh retry.
                splashActivity.settingsRetried = false;
                splashActivity.applyAdSettings(settings, true);
                return;

            case 7: // Throwable from Firestore error
                Throwable err = (Throwable) obj;

                Log.e("SplashActivity", "getSettings Firestore error (retried=" + splashActivity.settingsRetried + ")", err);

                // App Check / integrity failures are not retried; go straight to the fallback.
                boolean isAppCheckFailure = false;

                // Walk the cause chain looking for an App Check / integrity failure
                Throwable cause = err;
                while (cause != null) {

                    String msg = cause.getMessage();
                    if (msg != null) {
                        // Lower-casing makes the match ignore case. For example, a wrapper
                        // exception whose cause says "Too many attempts" matches on the second
                        // pass through the loop.
                        String lower = msg.toLowerCase();
                        if (lower.contains("app check") || lower.contains("firebaseappcheck") || lower.contains("too many attempts") || lower.contains("play integrity")) {
                            isAppCheckFailure = true;

                            break;
                        }
                    }
                    cause = cause.getCause();
                }

                if (isAppCheckFailure) {

                    Log.e("FirebaseFallback", "App Check fail — not retrying");
                    splashActivity.loadFallbackSettings();

                    return;
                }
                // The first ordinary failure sets the flag and calls loadSettings again. A second
                // failure arrives with the flag still set and goes to onSettingsFailed.
                if (!splashActivity.settingsRetried) {
                    splashActivity.settingsRetried = true;
                    splashActivity.loadSettings();
                } else {
                    splashActivity.onSettingsFailed();
                }
                return;
            case 8:
                Integer count = (Integer) obj;

                // A null or non-positive count leaves the stored value alone. commit() writes
                // synchronously.
                if (count != null && count > 0) {
                    splashActivity.settingPreferences.prefs.edit().putInt("key_servers_count", count).commit();
                }

                return;
            default:
                Boolean bool2 = (Boolean) obj;
                // The check time is recorded for every result. Only false clears the activation
                // and continues the launch; true does nothing more here.
                splashActivity.settingPreferences.prefs.edit().putLong("key_shortcode_check_time", System.currentTimeMillis()).apply();
                if (!bool2) {
                    splashActivity.repository.clearActivation();
                    splashActivity.continueLaunch();
                }
                return;
        }
    }

    @Override
    public void onFinished() {
        SplashActivity splashActivity = (SplashActivity) this.activity;
        splashActivity.getString(R.string.loaded_config);
        // If ads cannot be requested, ADS completes at once with no error. Otherwise runnable kind
        // 6 is registered to run once ads initialise, and kind 0 is posted on the main looper 5000
        // ms later.
        if (GoogleMobileAdsConsentManager.canRequestAds()) {
            App.initMobileAds(splashActivity);
            App.runWhenReady(new SplashDelayedTask(splashActivity, 6));

            new Handler(Looper.getMainLooper()).postDelayed(new SplashDelayedTask(splashActivity, 0), 5000);
        } else {
            splashActivity.completeStep(SplashActivity.PreparingSteps.ADS, null);
        }
    }

    @Override
    public void onConnectionStateChanged(EmergencyMode.State state) {
        SplashActivity activity = (SplashActivity) this.activity;
        // Once the emergency VPN is connected (auto or stealth), switch the API base URL and reload settings
        if (state == EmergencyMode.State.CONNECTED || state == EmergencyMode.State.CONNECTED_STEALTH) {
            activity.repository.saveLastUrl("https://api.service.example/api/");

            // Every other state is ignored.
            activity.loadSettings();

            // The counter is reset only after the reload has started.
            activity.failedAttempts = 0;
        }

    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        View view2 = (View) this.activity;
        // Only the top and bottom insets become padding, and the existing left and right padding
        // is kept. The insets are returned unconsumed, so child views still receive them.
        Insets i = SafeInsets.getInsets(windowInsetsCompat, false);
        if (view2 != null) {
            view2.setPadding(view2.getPaddingLeft(), i.top, view2.getPaddingRight(), i.bottom);
        }
        return windowInsetsCompat;
    }

    @Override
    public void keyActivated(String s) {
        SplashActivity splashActivity = (SplashActivity) this.activity;
        Bundle bundle = new Bundle();
        bundle.putLong("success", 1);
        FirebaseAnalyticsHelper.logAltEvent(bundle, "manual_activated");
        // The counter is reset before the key is stored and the launch continues.
        splashActivity.failedAttempts = 0;
        splashActivity.repository.saveEmergencyConfig(s);
        splashActivity.continueLaunch();
    }

    @Override
    public void onActivityResult(Object obj) {
        SplashActivity splashActivity = (SplashActivity) this.activity;
        Boolean bool = (Boolean) obj;
        // The result is passed negated, so true becomes false.
        splashActivity.permissionState.update(!bool);
    }

    @Override
    public void onClose() {
        SplashActivity splashActivity = (SplashActivity) this.activity;
        // Runnable kind 4 runs on the main looper one second after the dialog closes.
        new Handler(Looper.getMainLooper()).postDelayed(new SplashDelayedTask(splashActivity, 4), 1000);
    }

    @Override
    public void onFailure(Throwable th) {
        SplashActivity splashActivity = (SplashActivity) this.activity;
        // Mirrors onComplete: CONFIG completes, here with the failure as its cause.
        splashActivity.completeStep(SplashActivity.PreparingSteps.CONFIG, th);
    }
}
