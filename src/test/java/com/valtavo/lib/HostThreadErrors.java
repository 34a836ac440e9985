package com.valtavo.lib;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * An exception that a background thread leaves uncaught is printed, as the JVM does by default. The test JVM has no
 * default handler (Android's runtime has one), and Crashlytics, which chains to it, ends a JVM that has none.
 */
public class HostThreadErrors extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        install();
    }

    static void install() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            error.printStackTrace();
        });
    }
}
