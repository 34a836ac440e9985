/*
 * Starts the whole app, opens BannerActivity on its own intent, and checks what the offer shows
 * and how a purchase result is handled. openBanner records the started app, and tearDown stops it.
 * The purchase test first taps buy without a working billing connection and expects nothing to
 * change. It then hands a paid purchase straight to the helper's listener and expects exactly one
 * restart into SplashActivity with the task cleared.
 */
package com.valtavo.lib.feature.banner;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.services.BillingClientHelper;
import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.StartedApp;
import com.valtavo.lib.feature.splash.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The banner offer, started by its intent over the running app. */
@RunWith(RobolectricTestRunner.class)
public class BannerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StartedApp started;

    @After
    public void tearDown() {
        // Null when openBanner failed before the app was started, so there is nothing to stop.
        if (started != null) started.stop();
    }

    private BannerActivity openBanner() throws Exception {
        started = StartedApp.start(app);
        // setup() takes the activity through create, start and resume before the test reads its
        // views.
        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, new Intent(app, BannerActivity.class)).setup().get();
        // Lets work queued while the app started run before the banner is inspected.
        StartedApp.settle(2);
        return banner;
    }

    @Test
    public void countsThePremiumServersAndShowsTheFallbackPrice() throws Exception {
        BannerActivity banner = openBanner();
        // The count is not there the moment the activity resumes, so the test waits for it instead
        // of reading it at once.
        assertTrue(StartedApp.settleUntil(() -> banner.serversCountView.getText().length() > 0, 80));
        // The run data has one PRO server among three.
        assertEquals("1 PRO servers", banner.serversCountView.getText().toString());
        assertEquals("Get PRO for $34.99", ((TextView) banner.findViewById(R.id.bannerPriceText)).getText().toString());
    }

    @Test
    public void purchaseWithoutBillingEndsUnpaidAndAPaidAnswerRestartsTheAppOnce() throws Exception {
        BannerActivity banner = openBanner();
        // Drains every activity start queued so far, so later checks only see starts caused by
        // this test.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        banner.findViewById(R.id.bannerPurchase).performClick();
        StartedApp.settle(4);
        // The purchase did not complete: status stays 0, ads stay on and no activity is started.
        assertEquals(0, banner.repository.getSubscriptionStatus());
        assertFalse(App.isAdFree());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A paid answer (test data handed to the helper's purchase listener) restarts the app once.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.0000\",\"packageName\":\"com.valtavo.lib\","
                + "\"productId\":\"vpn_pro_yearly\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":true,\"autoRenewing\":true}", "signature");
        // Delivers an OK result with one purchase directly to the helper's listener, the same path
        // a billing answer takes.
        BillingClientHelper.getInstance(app).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(purchase));
        StartedApp.settle(2);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // launchState 1 and the empty queue on the next line show that the answer restarted the
        // app once, not twice.
        assertEquals(1, banner.launchState);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
