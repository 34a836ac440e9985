/*
 * Tests that drive BillingClientHelper directly, calling its purchase callback and listeners as
 * Play Billing would, with purchases built from JSON. One test checks the answer when billing
 * cannot connect: not pro, with an error and with fallback prices. Another starts the whole app,
 * opens the paywall, feeds a completed purchase and checks that the user becomes paid, sees no ads
 * and has no session timer. The last feeds a pending purchase, a cancellation and an error, and
 * checks that the user stays unpaid. tearDown stops any started app and drops the shared helper,
 * so each test builds its own.
 */
package com.services;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.StartedApp;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.feature.paywall.PaywallActivity;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Play Billing through the app's helper: unavailable here, so a user is paid only by test data. */
@RunWith(RobolectricTestRunner.class)
public class BillingClientHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the purchase test; it stays null elsewhere, so tearDown skips the stop.
     */
    private StartedApp started;

    @After
    public void tearDown() {
        if (started != null) started.stop();
        // The next getInstance then builds a new helper, so one test's listeners and status do not
        // carry into the next.
        StartedApp.forgetBillingHelper();
    }

    /** A purchase as Play Billing reports it (test data: 0 purchased, 4 pending). */
    private static Purchase purchase(int state) throws JSONException {
        // The token carries the state, so a pending and a completed purchase have different
        // tokens.
        return new Purchase("{\"orderId\":\"GPA.0000-0000\",\"packageName\":\"com.valtavo.lib\","
                + "\"productId\":\"vpn_pro_monthly_trial\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + state + "\","
                + "\"acknowledged\":true,\"autoRenewing\":true}", "signature");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private PaywallActivity openPaywall() {
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class, new Intent(app, PaywallActivity.class)).setup().get();
        StartedApp.settle(2);
        return paywall;
    }

    @Test
    public void unavailableBillingAnswersUnpaidWithTheFallbackPrices() {
        // Dropped first so that this test creates the helper and its connection attempt, which
        // fails here.
        StartedApp.forgetBillingHelper();
        BillingClientHelper helper = BillingClientHelper.getInstance(app);
        List<Boolean> answers = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        helper.addProListener((isPro, details, error) -> {
            answers.add(isPro);
            errors.add(error);
        });
        // Waits up to 80 rounds for an answer; only the last one is checked, since more than one
        // may arrive.
        assertTrue(StartedApp.settleUntil(() -> !answers.isEmpty(), 80));
        assertEquals(Boolean.FALSE, answers.get(answers.size() - 1));
        assertNotNull(errors.get(errors.size() - 1));
        // No purchase status was ever received from Play.
        assertNull(helper.lastStatus);

        List<LinkedHashMap<String, String>> prices = new ArrayList<>();
        List<LinkedHashMap<String, Long>> micros = new ArrayList<>();
        // A new listener gets the current prices at once: the checks below run with no settle
        // between.
        helper.addSkuDetailsListener((p, m) -> {
            prices.add(p);
            micros.add(m);
        });
        assertEquals("$4.99", prices.get(0).get("vpn_pro_monthly"));
        assertEquals("$22.99", prices.get(0).get("vpn_pro_half_yearly"));
        assertEquals("$34.99", prices.get(0).get("vpn_pro_yearly"));
        // Micros are the price times one million, so $34.99 gives 34,990,000.
        assertEquals(Long.valueOf(34_990_000L), micros.get(0).get("vpn_pro_yearly"));
        // No product details came from Play, so the prices above come from the fallback table.
        assertTrue(helper.skuProducts.isEmpty());
    }

    @Test
    public void purchaseOnThePaywallMakesTheUserPaidWithoutAdsOrTimeLimit() throws Exception {
        started = StartedApp.start(app);
        NavigationActivity main = started.main.get();
        PaywallActivity paywall = openPaywall();

        BillingClientHelper.getInstance(app).onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase(0)));
        StartedApp.settle(2);

        assertTrue(paywall.isFinishing());
        // Status 1 is the paid state that the ad checks below rely on.
        assertEquals(1, main.repository.getSubscriptionStatus());
        assertTrue(App.isAdFree());
        assertFalse(main.shouldShowAppOpenAd());

        started.openDrawerItem(R.id.navDashboard);
        main.findViewById(R.id.ctaView).performClick();
        // Taps connect on the dashboard and waits up to 120 rounds until the engine's level and
        // the app's flag both say connected.
        assertTrue(StartedApp.settleUntil(() -> VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED && App.isConnected, 120));
        // Extra rounds give a timer or banner that a connection might bring time to appear before
        // the checks.
        StartedApp.settle(4);
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.timerText).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.addTimeButton).getVisibility());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.bannerContainer)).getChildCount());

        main.findViewById(R.id.disconnectButton).performClick();
        // Disconnects so the tunnel does not outlast the test; the wait's result is not checked.
        StartedApp.settleUntil(() -> VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED && !App.isConnected, 120);
    }

    @Test
    public void pendingCancelledOrFailedPurchasesLeaveTheUserUnpaid() throws Exception {
        StartedApp.forgetBillingHelper();
        PaywallActivity paywall = openPaywall();
        BillingClientHelper helper = BillingClientHelper.getInstance(app);

        // A pending purchase (state 4) must neither close the paywall nor change the status.
        helper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase(4)));
        StartedApp.settle(2);
        assertFalse(paywall.isFinishing());
        assertEquals(0, paywall.repository.getSubscriptionStatus());

        // A cancellation comes with no purchase list and shows a fixed toast.
        helper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("Purchase canceled!", ShadowToast.getTextOfLatestToast());

        // Any other error shows Play's debug message as the toast text.
        helper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage("Play Store error").build(), null);
        assertEquals("Play Store error", ShadowToast.getTextOfLatestToast());
        StartedApp.settle(2);
        assertFalse(paywall.isFinishing());
        assertEquals(0, paywall.repository.getSubscriptionStatus());
        assertFalse(App.isAdFree());
    }
}
