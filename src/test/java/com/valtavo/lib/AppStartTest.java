/*
 * Checks that the application Robolectric creates is the app's App, stored in App.instance with
 * settingPreferences set, and that the package's launch intent names SplashActivity, which reaches
 * RESUMED with its repository set.
 */
package com.valtavo.lib;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import com.valtavo.lib.feature.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsThroughDaggerAndLauncherResumes() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.instance);
        assertNotNull(app.settingPreferences);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the splash through create, start, resume and visible; try-with-resources
        // closes the controller whether the checks pass or fail.
        try (ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup()) {
            SplashActivity splash = controller.get();
            assertEquals(Lifecycle.State.RESUMED, splash.getLifecycle().getCurrentState());
            assertNotNull(splash.repository);
        }
    }
}
