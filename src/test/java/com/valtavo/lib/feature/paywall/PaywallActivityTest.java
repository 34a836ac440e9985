/*
 * Opens PaywallActivity in Robolectric against the BillingClientHelper that setUp obtains once the
 * billing connection has settled. With no store, fallback prices are stored and no yearly product
 * details exist. Tests then set the helper's public fields: lastStatus picks the fragment and
 * skuProducts supplies the winback offer. Each openPaywall builds a fresh activity, so a field
 * changed between calls is read by the next screen. Winback timing is steered through
 * WinbackStore's preferences: a start time, a server clock offset and the time the offer was last
 * used.
 */
package com.valtavo.lib.feature.paywall;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetails;
import com.services.BillingClientHelper;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.StartedApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The paywall, started by its intent: the screen its subscription status selects. */
@RunWith(RobolectricTestRunner.class)
public class PaywallActivityTest {
    /**
     * One hour in milliseconds, used to shift the winback clocks.
     */
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private BillingClientHelper billing;

    @Before
    public void setUp() {
        // Cleared before getInstance here and again in tearDown, so each test works with the
        // helper getInstance hands out after the reset.
        StartedApp.forgetBillingHelper();
        billing = BillingClientHelper.getInstance(app);
        // There is no Play Store here: the connection ends unavailable, with the fallback prices.
        assertTrue(StartedApp.settleUntil(() -> billing.getProductDetails("vpn_pro_yearly") == null && pricesStored(), 80));
    }

    @After
    public void tearDown() {
        StartedApp.forgetBillingHelper();
    }

    private boolean pricesStored() {
        // The flag is read straight after registering, so this is true only if the listener is
        // called during addSkuDetailsListener, that is, when prices are already stored.
        boolean[] stored = new boolean[1];
        billing.addSkuDetailsListener((prices, micros) -> stored[0] = prices != null);
        return stored[0];
    }

    private PaywallActivity openPaywall() {
        // setup() runs create, start and resume; settle(2) then lets the work those steps posted
        // finish before the test inspects the screen.
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class, new Intent(app, PaywallActivity.class)).setup().get();
        StartedApp.settle(2);
        return paywall;
    }

    /**
     * The fragment in fragment_container is the screen the subscription status selected.
     */
    private static Fragment shown(PaywallActivity paywall) {
        return paywall.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(PaywallActivity paywall, int id) {
        return ((TextView) paywall.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutBillingTheTrialScreenShowsFallbackPricesAPurchaseEndsUnpaidAndContinueCloses() {
        PaywallActivity paywall = openPaywall();
        // No status came from the store, yet the trial screen is shown, priced from the fallback
        // monthly $4.99.
        assertNull(billing.lastStatus);
        assertTrue(shown(paywall) instanceof PaywallFragment);
        assertEquals("then $4.99 per month", text(paywall, R.id.paywall_price_text));
        assertEquals(app.getString(R.string.paywall_trial_default), text(paywall, R.id.paywall_trial_text));

        // Without billing the purchase ends in the failure toast. The paywall stays open, the
        // status stays 0 and ads stay on.
        paywall.findViewById(R.id.pro_plan_button).performClick();
        StartedApp.settle(4);
        assertEquals(app.getString(R.string.paywall_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(paywall.isFinishing());
        assertEquals(0, paywall.repository.getSubscriptionStatus());
        assertFalse(App.isAdFree());

        paywall.findViewById(R.id.paywall_continue).performClick();
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void storeStatusSelectsTheScreen() {
        // ACTIVE leads to the manage screen and NEW to the trial screen. Each openPaywall reads
        // the lastStatus set just before it.
        billing.lastStatus = new SubscriptionStatus(SubscriptionKind.ACTIVE, "vpn_pro_monthly_trial", "token", 1L, null);
        assertTrue(shown(openPaywall()) instanceof ProManageFragment);

        billing.lastStatus = new SubscriptionStatus(SubscriptionKind.NEW, null, null, null, null);
        assertTrue(shown(openPaywall()) instanceof PaywallFragment);

        // A lapsed subscription without a winback product gets the full offers, at fallback prices.
        billing.lastStatus = new SubscriptionStatus(SubscriptionKind.LAPSED, null, null, null, null);
        PaywallActivity paywall = openPaywall();
        ProOffersFragment offers = (ProOffersFragment) shown(paywall);
        assertEquals(PaywallMode.FULL, offers.getMode());
        // The yearly plan shows the fallback $34.99 through the pro_offers_per_year format.
        assertEquals(app.getString(R.string.pro_offers_per_year, "$34.99"), ((TextView) paywall.findViewById(R.id.pro_plan_year).findViewById(R.id.pro_plan_price)).getText().toString());
    }

    @Test
    public void aStatusChangeWhileThePaywallIsInTheBackgroundSwapsTheScreenWithoutACrash() {
        ActivityController<PaywallActivity> controller = Robolectric.buildActivity(PaywallActivity.class, new Intent(app, PaywallActivity.class)).setup();
        StartedApp.settle(2);
        assertTrue(shown(controller.get()) instanceof PaywallFragment);

        // After saveInstanceState the fragment library throws IllegalStateException on a plain
        // commit, so a screen swap in this state must be held back or allow state loss. The test
        // only checks that the swapped screen appears after restart and resume.
        controller.pause().stop().saveInstanceState(new Bundle());
        SubscriptionStatus active = new SubscriptionStatus(SubscriptionKind.ACTIVE, "vpn_pro_monthly_trial", "token", 1L, null);
        billing.lastStatus = active;
        // The new status is pushed to every registered listener directly, as the billing
        // connection would on a change.
        for (BillingClientHelper.StatusListener listener : billing.statusListeners) listener.onStatusChanged(active);
        controller.restart().resume();
        assertTrue(shown(controller.get()) instanceof ProManageFragment);
    }

    @Test
    public void winbackShowsForFortyEightHoursOnServerTimeAndAtMostOnceAYear() throws Exception {
        // A stored yearly product with a winback-tagged offer is what lets a lapsed user get
        // WINBACK instead of FULL.
        billing.skuProducts = new LinkedHashMap<>();
        billing.skuProducts.put("vpn_pro_yearly", yearlyWithWinback());
        billing.lastStatus = new SubscriptionStatus(SubscriptionKind.LAPSED, null, null, null, null);
        WinbackStore store = new WinbackStore(app);

        assertEquals(PaywallMode.WINBACK, ((ProOffersFragment) shown(openPaywall())).getMode());
        // The first winback showing records its start time; 0 is the default and means nothing was
        // recorded.
        long started = store.prefs.getLong("winbackStartedAt", 0L);
        assertTrue(started > 0);

        // 47 hours later on the server's clock the window is still open; at 48 hours it is closed.
        store.prefs.edit().putLong("serverTimeOffset", 47 * HOUR).commit();
        assertEquals(PaywallMode.WINBACK, ((ProOffersFragment) shown(openPaywall())).getMode());
        // 48 hours is 172,800,000 ms, and at exactly that offset the window counts as closed,
        // while 47 hours still counted as open.
        store.prefs.edit().putLong("serverTimeOffset", 48 * HOUR).commit();
        assertEquals(PaywallMode.FULL, ((ProOffersFragment) shown(openPaywall())).getMode());
        // Closing the window leaves the recorded start time as it was, so a later opening cannot
        // restart the 48 hours.
        assertEquals(started, store.prefs.getLong("winbackStartedAt", 0L));

        // Used less than a year ago: no winback, even with a fresh window.
        store.prefs.edit().remove("serverTimeOffset").remove("winbackStartedAt")
                .putLong("winbackUsedAt", System.currentTimeMillis() - 300 * 24 * HOUR).commit();
        // 300 days since the last use is under a year, so FULL is shown even though the start time
        // was removed.
        assertEquals(PaywallMode.FULL, ((ProOffersFragment) shown(openPaywall())).getMode());
        // At 366 days the yearly limit has passed and, with no start time stored, a new window
        // opens in WINBACK.
        store.prefs.edit().putLong("winbackUsedAt", System.currentTimeMillis() - 366 * 24 * HOUR).commit();
        assertEquals(PaywallMode.WINBACK, ((ProOffersFragment) shown(openPaywall())).getMode());
    }

    @Test
    public void theBadgeTestOverATextLineWithNoHeightEnds() throws Exception {
        // The button's text not laid out yet: its first line runs from its top to its top.
        ArrayList<float[]> paths = new ArrayList<>();
        // Per the comment above, the first two values are the line's top and bottom and they are
        // equal, giving zero height.
        paths.add(new float[] {100f, 100f, 1000f});
        ProBadgeHitTest covers = new ProBadgeHitTest(paths, new ProBadges(null, null, null, null), 182f, 1f);
        Object[] result = new Object[1];
        // The hit test runs on a daemon thread joined for at most ten seconds. If it never
        // returns, result stays null and the assertion fails instead of hanging the run.
        Thread hitTest = new Thread(() -> result[0] = covers.invoke(0f));
        hitTest.setDaemon(true);
        hitTest.start();
        hitTest.join(10_000);
        assertEquals(Boolean.FALSE, result[0]);
    }

    /** Store data as Play Billing returns it for a yearly plan with a winback offer (test data). */
    private static ProductDetails yearlyWithWinback() throws Exception {
        // Placeholders are price in micros, formatted price, recurrence mode and cycle count. In
        // ProductDetails.RecurrenceMode, 1 is infinite and 2 is finite. The winback offer is
        // therefore one year at 19,990,000 micros ($19.99), then $34.99 a year.
        String phase = "{\"priceAmountMicros\":%d,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"%s\","
                + "\"billingPeriod\":\"P1Y\",\"recurrenceMode\":%d,\"billingCycleCount\":%d}";
        String json = "{\"productId\":\"vpn_pro_yearly\",\"type\":\"subs\",\"title\":\"PRO\",\"name\":\"PRO\","
                + "\"description\":\"\",\"skuDetailsToken\":\"details\",\"subscriptionOfferDetails\":["
                + "{\"basePlanId\":\"yearly\",\"offerIdToken\":\"base\",\"offerTags\":[],\"pricingPhases\":["
                + String.format(phase, 34_990_000L, "$34.99", 1, 0) + "]},"
                + "{\"basePlanId\":\"yearly\",\"offerId\":\"winback\",\"offerIdToken\":\"wb\",\"offerTags\":[\"winback\"],"
                + "\"pricingPhases\":[" + String.format(phase, 19_990_000L, "$19.99", 2, 1) + ","
                + String.format(phase, 34_990_000L, "$34.99", 1, 0) + "]}]}";
        // ProductDetails has no public constructor, so the declared one that parses the JSON
        // string is made accessible and called.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json);
    }
}
