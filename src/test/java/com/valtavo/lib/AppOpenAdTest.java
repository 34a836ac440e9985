package com.valtavo.lib;

import android.app.Application;

import androidx.startup.InitializationProvider;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The app-open ad shown when the user comes back to the app (AppOpenManager, observing the whole
 * app's start through ProcessLifecycleOwner), its reload after it is closed, and none for a paid user.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StartedApp started;

    @After
    public void tearDown() {
        if (started != null) started.stop();
    }

    @Test
    public void theAppOpenAdShowsOnReturnToAFreeUserAndIsReloadedButNeverToAPaidOne() throws Exception {
        RunSetup.freshProcess();
        AppOpenManager.isAdShowing = false;
        started = StartedApp.prepare(app);
        // The manifest's androidx-startup provider, which Android creates when the process starts
        // (Robolectric does not): it starts ProcessLifecycleOwner. Its state is one per JVM, so only
        // this one test starts it.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        started.openMainScreen();
        AppOpenManager manager = ((App) app).appOpenManager;
        assertTrue(StartedApp.settleUntil(() -> manager.loadedAd != null, 40));
        AppOpenAd waiting = manager.loadedAd;
        long shownBefore = App.lastAdShowTime;

        homeAndBack();
        assertTrue(App.lastAdShowTime > shownBefore);
        assertFalse(AppOpenManager.isAdShowing);
        // Closed, it is dropped and the next one loaded.
        assertTrue(StartedApp.settleUntil(() -> manager.loadedAd != null && manager.loadedAd != waiting, 40));

        // The user has paid since: coming back shows nothing.
        new Preferences(app).sharedPreferences.edit().putInt("key_subscription_status_new", 1).commit();
        AppOpenAd kept = manager.loadedAd;
        long shownLast = App.lastAdShowTime;
        homeAndBack();
        assertEquals(shownLast, App.lastAdShowTime);
        assertSame(kept, manager.loadedAd);
    }

    /** The user leaves for the home screen (the whole app stops), then comes back to the main screen. */
    private void homeAndBack() {
        started.main.pause().stop();
        StartedApp.settle(4);
        started.main.restart().resume();
        StartedApp.settle(4);
        assertNotNull(started.main.get());
    }
}
