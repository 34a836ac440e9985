package com.valtavo.lib;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.valtavo.lib.consent.GoogleMobileAdsConsentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * App's ad loaders: the queue that holds loads until the ads SDK is ready, the retries of a failed
 * rewarded load and their cap, and the rules that keep ads away without consent or from a paid
 * user. Rewarded ads find no fill here (the SDK's load is replaced by one that always fails).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdLoadingTest.UnfilledRewardedAd.class, instrumentedPackages = "com.google.android.libraries.ads.mobile.sdk.rewarded")
public class AdLoadingTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /** The ads SDK's rewarded load as it goes when no ad can be filled: the failure comes on the main thread. */
    @Implements(RewardedAd.class)
    public static class UnfilledRewardedAd {
        static int loads;

        @Implementation
        protected static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
            loads++;
            new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError(3, "No fill.")));
        }
    }

    /** App keeps its ad state in statics, which outlast a test in this JVM: each test starts as a new process. */
    @Before
    public void newProcess() {
        RunSetup.freshProcess();
        UnfilledRewardedAd.loads = 0;
    }

    @Test
    public void aLoadQueuedBeforeTheSdkIsReadyRunsOnceItIs() throws Exception {
        gatherConsent();

        App.loadInterstitialAd(app);
        assertFalse(App.pendingRunnables.isEmpty());
        assertNull(App.interstitialAd);

        settleUntil(() -> App.interstitialAd != null);
        assertTrue(App.mobileAdsInitialized);
        assertTrue(App.pendingRunnables.isEmpty());
    }

    @Test
    public void aFailedRewardedLoadIsRetriedEveryFifteenSecondsUntilFiveFailures() throws Exception {
        gatherConsent();
        App.initMobileAds(app);
        settleUntil(() -> App.mobileAdsInitialized);

        App.loadRewardedAd(app);
        idle(Duration.ofSeconds(1));
        assertEquals(1, UnfilledRewardedAd.loads);
        idle(Duration.ofSeconds(14));
        assertEquals(1, UnfilledRewardedAd.loads);
        idle(Duration.ofSeconds(1));
        assertEquals(2, UnfilledRewardedAd.loads);

        idle(Duration.ofMinutes(5));
        assertEquals(5, UnfilledRewardedAd.loads);
        assertEquals(5, App.rewardedRetryCount);
        assertNull(App.rewardedAd);
    }

    @Test
    public void noAdIsRequestedBeforeConsentNorEverForAPaidUser() throws Exception {
        App.loadInterstitialAd(app);
        App.loadRewardedAd(app);
        idle(Duration.ofSeconds(30));
        assertFalse(App.mobileAdsInitStarted.get());
        assertTrue(App.pendingRunnables.isEmpty());
        assertNull(App.interstitialAd);
        assertEquals(0, UnfilledRewardedAd.loads);

        // A paid user (as an activated code or a subscription leaves it): no consent is asked and no ad loads.
        new Preferences(app).sharedPreferences.edit().putInt("key_subscription_status_new", 1).commit();
        gatherConsent();
        App.loadInterstitialAd(app);
        App.loadRewardedAd(app);
        idle(Duration.ofSeconds(30));
        assertFalse(App.mobileAdsInitStarted.get());
        assertNull(App.interstitialAd);
        assertEquals(0, UnfilledRewardedAd.loads);
    }

    /** The consent step of the splash screen (the consent form stand-in grants consent). */
    private void gatherConsent() throws InterruptedException {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        boolean[] finished = new boolean[1];
        GoogleMobileAdsConsentManager.gatherConsent(activity, () -> finished[0] = true);
        settleUntil(() -> finished[0]);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
