/*
 * Opens the remove-ads screen through the drawer of an app started with StartedApp, which tearDown
 * stops. openRemoveAds checks that the container holds a RemoveAdFragment and that the title
 * matches before handing back the main activity. Prices are the fallback ones, since no billing
 * connection exists.
 */
package com.valtavo.lib.feature.removead;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtavo.lib.App;
import com.valtavo.lib.R;
import com.valtavo.lib.StartedApp;
import com.valtavo.lib.feature.dashboard.DashboardFragment;
import com.valtavo.lib.feature.naviagation.NavigationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remove-ads screen, opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StartedApp started;

    @After
    public void tearDown() {
        // started is null when StartedApp.start failed, so stop is skipped.
        if (started != null) started.stop();
    }

    private NavigationActivity openRemoveAds() throws Exception {
        started = StartedApp.start(app);
        started.openDrawerItem(R.id.navRemoveAds);
        NavigationActivity main = started.main.get();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof RemoveAdFragment);
        assertEquals(app.getString(R.string.title_remove_ads), main.titleView.getText().toString());
        return main;
    }

    private static String text(NavigationActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFallbackPricesWithPerMonthSavings() throws Exception {
        NavigationActivity main = openRemoveAds();
        StartedApp.settle(2);
        assertEquals("$4.99 /month", text(main, R.id.offer_description_one));
        assertEquals("$22.99 /6 months", text(main, R.id.offer_description_six));
        // Six months at $4.99 would be $29.94. $22.99 is 76.79% of that, which saves 23%.
        assertEquals("save 23%", text(main, R.id.sub_coast_item_six));
        assertEquals("$34.99 /year", text(main, R.id.offer_description_two));
        // Twelve months at $4.99 is $59.88. $34.99 saves 41.57%, shown as 41, so the percentage is
        // cut rather than rounded.
        assertEquals("save 41%", text(main, R.id.sub_coast_item_two));
        assertEquals("3 days free, then $4.99/month", text(main, R.id.trial_info));
    }

    @Test
    public void purchaseWithoutBillingEndsUnpaidAndCloseReturnsToTheDashboard() throws Exception {
        NavigationActivity main = openRemoveAds();
        // Drains activities already started, so the queue then holds only what the clicks below
        // start.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        main.findViewById(R.id.offer_item_one).performClick();
        main.findViewById(R.id.offer_item_trial).performClick();
        StartedApp.settle(4);
        // Neither purchase opened anything: no activity was started, the status stayed 0 and ads
        // stay on.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, main.repository.getSubscriptionStatus());
        assertFalse(App.isAdFree());

        main.findViewById(R.id.tos_link).performClick();
        // The terms link must start a VIEW intent for the terms_of_service_url string.
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(app.getString(R.string.terms_of_service_url), terms.getDataString());

        // Close must put the DashboardFragment back into the container.
        main.findViewById(R.id.close_button).performClick();
        StartedApp.settle(2);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment);
    }
}
