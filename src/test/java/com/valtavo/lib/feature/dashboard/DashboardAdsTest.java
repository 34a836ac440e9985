package com.valtavo.lib.feature.dashboard;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.gson.JsonPrimitive;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.RunSetup;
import com.valtavo.lib.StartedApp;
import com.valtavo.lib.dialog.CloseAppDialog;
import com.valtavo.lib.feature.naviagation.NavigationActivity;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The ads the dashboard shows a free user once connected, from the app's start: the rewarded ad
 * that adds an hour, and the native ad in the disconnect question.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StartedApp started;

    @Before
    public void newProcess() {
        RunSetup.freshProcess();
    }

    @After
    public void tearDown() {
        if (started != null) started.stop();
    }

    @Test
    public void theRewardedAdForMoreTimeAddsAnHourAndTheNextOneIsLoaded() throws Exception {
        started = StartedApp.start(app);
        NavigationActivity main = started.main.get();
        connect(main);
        // Once connected the dashboard loads the ads it uses while connected.
        assertTrue(StartedApp.settleUntil(() -> App.rewardedAd != null && App.interstitialAd != null
                && App.interstitialAd2 != null && App.nativeAd != null, 40));
        assertTrue(App.interstitialAdCallback instanceof DashboardInterstitialCallback);
        RewardedAd offered = App.rewardedAd;
        TextView timer = main.findViewById(R.id.timerText);
        int leftBefore = seconds(timer);

        main.findViewById(R.id.addTimeButton).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // An hour more on the session's clock (less the seconds it runs on meanwhile).
        assertTrue(StartedApp.settleUntil(() -> seconds(timer) > leftBefore + 3500, 20));
        assertTrue(App.instance.settingPreferences.prefs.getLong("key_ads_time", 0L) > 0L);
        // The watched ad is not offered again: the next one is loaded in its place.
        assertTrue(StartedApp.settleUntil(() -> App.rewardedAd != null && App.rewardedAd != offered, 40));
        assertNotSame(offered, App.rewardedAd);

        // The engine is one per process: the test leaves it disconnected.
        main.findViewById(R.id.disconnectButton).performClick();
        assertTrue(StartedApp.settleUntil(() -> !App.isConnected && VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED, 120));
    }

    @Test
    public void aLaterConnectShowsTheInterstitialAndTheNextOneIsLoaded() throws Exception {
        started = StartedApp.start(app);
        NavigationActivity main = started.main.get();
        connect(main);
        assertTrue(StartedApp.settleUntil(() -> App.interstitialAd != null, 40));
        InterstitialAd loaded = App.interstitialAd;
        disconnect(main);

        // Not the first connection and connect ads due: the connect shows it, and the dashboard's
        // callback clears it and loads the next one.
        connect(main);
        assertTrue(StartedApp.settleUntil(() -> App.interstitialAd != null && App.interstitialAd != loaded, 40));
        disconnect(main);
    }

    private static void disconnect(NavigationActivity main) {
        main.findViewById(R.id.disconnectButton).performClick();
        assertTrue(StartedApp.settleUntil(() -> !App.isConnected && VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED, 120));
    }

    @Test
    public void theDisconnectQuestionShowsTheNativeAd() throws Exception {
        started = StartedApp.prepare(app);
        askBeforeDisconnect();
        NavigationActivity main = started.openMainScreen();
        connect(main);
        assertTrue(StartedApp.settleUntil(() -> App.nativeAd != null, 40));

        main.findViewById(R.id.disconnectButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CloseAppDialog && dialog.isShowing());
        NativeAdView adView = dialog.findViewById(R.id.closeAppNativeAd);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertNotNull(App.nativeAd.getHeadline());
        assertEquals(App.nativeAd.getHeadline(), ((TextView) adView.getHeadlineView()).getText().toString());

        dialog.findViewById(R.id.closeAppExit).performClick();
        assertTrue(StartedApp.settleUntil(() -> !App.isConnected && VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED, 120));
    }

    /** The session time left the dashboard shows ("h: mm : ss"), in seconds. */
    private static int seconds(TextView timer) {
        String[] parts = timer.getText().toString().replace(" ", "").split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    private static void connect(NavigationActivity main) {
        main.findViewById(R.id.ctaView).performClick();
        assertTrue(StartedApp.settleUntil(() -> App.isConnected
                && main.getString(R.string.connected).contentEquals(((TextView) main.findViewById(R.id.statusText)).getText()), 120));
    }

    /** The backend's ad settings ask before a disconnect (discAd 1), as the server may set them. */
    private void askBeforeDisconnect() throws Exception {
        RunSetup.setInEachAdSettings(app, "discAd", new JsonPrimitive(1));
    }
}
