package com.valtavo.lib.feature.vpndiagnostics;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.valtavo.lib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The GPS location mock, opened from settings and from diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class GpsMockFragmentTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own
     * DiagnosticsRun.
     */
    private final DiagnosticsRun run = new DiagnosticsRun();
    private GpsMockFragment screen;

    @After
    public void tearDown() {
        run.stop();
    }

    private GpsMockFragment awaitScreen() throws Exception {
        // Waits up to 5 s of real time until the container holds a GpsMockFragment whose view
        // exists, so its fields can be read at once.
        DiagnosticsRun.settleUntil(() -> run.current() instanceof GpsMockFragment && run.current().getView() != null, 5_000);
        return (GpsMockFragment) run.current();
    }

    /** From the start to the diagnostics screen's GPS mock button. */
    private void openFromDiagnostics() throws Exception {
        run.prepare().start();
        run.openDiagnostics().getGpsMockButton().performClick();
        screen = awaitScreen();
    }

    /** The location permission and the mock location app choice, as a user who gave both. */
    private void allowMocking(boolean mockApp) {
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppOpsManager ops = (AppOpsManager) run.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for a user who has not picked this app as the mock location app,
        // which the fragment reports instead of mocking.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), run.app.getPackageName(),
                mockApp ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The location the last tick gave the test provider and the seconds left, as its status shows
     * them (Robolectric's LocationManager keeps no test provider locations to read back).
     */
    private double[] ticked() {
        // For a status such as "12.5, -3.25, 59 s left" this yields {12.5, -3.25, 59}; find()
        // allows other text around the match.
        Matcher m = Pattern.compile("(-?[0-9.]+), (-?[0-9.]+), (\\d+) s left").matcher(screen.tvStatus.getText().toString());
        assertTrue(screen.tvStatus.getText().toString(), m.find());
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    @Test
    public void opensFromSettingsAndFromDiagnostics() throws Exception {
        run.prepare().start();
        run.main.findViewById(R.id.navSettings).performClick();
        DiagnosticsRun.settleUntil(() -> run.main.findViewById(R.id.suportOptimization) != null, 5_000);
        run.main.findViewById(R.id.suportOptimization).performClick();
        assertNotNull(awaitScreen());

        run.openDiagnostics().getGpsMockButton().performClick();
        screen = awaitScreen();
        // A freshly opened screen is prefilled with latitude 50.4501 and a duration of 60 s.
        assertEquals("50.4501", screen.etLat.getText().toString());
        assertEquals("60", screen.etDuration.getText().toString());
    }

    @Test
    public void presetIsMockedEverySecondUntilStoppedOrUntilItsTimeIsUp() throws Exception {
        openFromDiagnostics();
        allowMocking(true);
        // The fourth place of the list (the spinner's first item is its header).
        screen.spinnerPreset.setSelection(4);
        // Advancing 100 ms lets the selection listener copy preset index 3 into the latitude and
        // longitude fields.
        DiagnosticsRun.idleFor(100);
        double lat = GpsMockFragment.Companion.getPresetLatitudes()[3];
        double lng = GpsMockFragment.Companion.getPresetLongitudes()[3];
        assertEquals(lat, Double.parseDouble(screen.etLat.getText().toString()), 1e-6);
        assertEquals(lng, Double.parseDouble(screen.etLng.getText().toString()), 1e-6);

        screen.btnStart.performClick();
        DiagnosticsRun.idleFor(100);
        // While a run is active, the start button is disabled and the GPS provider is the first
        // registered mock provider.
        assertFalse(screen.btnStart.isEnabled());
        assertEquals(LocationManager.GPS_PROVIDER, screen.getMockProviders().get(0));
        double[] first = ticked();
        // The 2e-5 tolerance applies with the realistic option left as the screen opened it; once
        // that option is unchecked below, the test demands 1e-6.
        assertEquals(lat, first[0], 2e-5);
        assertEquals(lng, first[1], 2e-5);
        // The first tick, 100 ms in, must show at least 59 of the 60 seconds remaining.
        assertTrue(first[2] >= 59);
        DiagnosticsRun.idleFor(3_000);
        double[] later = ticked();
        // Three seconds of looper time take exactly three seconds off the countdown, so the screen
        // ticks once per second.
        assertEquals(first[2] - 3, later[2], 0);
        assertEquals(lat, later[0], 2e-5);

        screen.btnStop.performClick();
        assertEquals(screen.getString(R.string.gps_mock_status_stopped), screen.tvStatus.getText().toString());
        assertTrue(screen.btnStart.isEnabled());
        assertTrue(screen.getMockProviders().isEmpty());
        DiagnosticsRun.idleFor(2_000);
        // Two more idle seconds after stopping must leave no pending tick task.
        assertNull(screen.getTickTask());

        // A run of two seconds stops by itself.
        screen.etDuration.setText("2");
        screen.checkboxRealistic.setChecked(false);
        screen.btnStart.performClick();
        DiagnosticsRun.idleFor(100);
        assertEquals(lat, ticked()[0], 1e-6);
        // At 2.5 s the two-second run has ended by itself and removed its mock provider. The
        // duration it used is also kept in the gps_mock_prefs preferences.
        DiagnosticsRun.idleFor(2_500);
        assertEquals(screen.getString(R.string.gps_mock_status_stopped), screen.tvStatus.getText().toString());
        assertTrue(screen.getMockProviders().isEmpty());
        assertEquals(2, run.app.getSharedPreferences("gps_mock_prefs", Context.MODE_PRIVATE).getInt("duration", 0));
    }

    @Test
    public void mockingIsRefusedWithoutPermissionMockAppChoiceOrValidInput() throws Exception {
        openFromDiagnostics();
        screen.btnStart.performClick();
        // Without the location grant, the fragment asks for it and shows a toast instead of
        // starting.
        assertNotNull(shadowOf(run.main).getLastRequestedPermission());
        assertEquals(screen.getString(R.string.state_need_location), ShadowToast.getTextOfLatestToast());

        allowMocking(false);
        screen.btnStart.performClick();
        // With the grant given but the app-op refused, the status shows the mock-off state.
        assertEquals(screen.getString(R.string.state_mock_off), screen.tvStatus.getText().toString());

        allowMocking(true);
        // Each of these must be rejected with the coordinates toast: latitude above 90 or below
        // -90, longitude below -180, and non-numeric text.
        String[][] refused = {{"95", "30", "60"}, {"-90.5", "30", "60"}, {"50", "-181", "60"}, {"north", "30", "60"}};
        for (String[] input : refused) {
            screen.etLat.setText(input[0]);
            screen.etLng.setText(input[1]);
            screen.btnStart.performClick();
            assertEquals(input[0] + "," + input[1], screen.getString(R.string.error_invalid_coordinates), ShadowToast.getTextOfLatestToast());
        }
        screen.etLat.setText("-90");
        screen.etLng.setText("180");
        // With valid edge coordinates set, each of these durations must be rejected with the
        // seconds toast: 0, more than 86400 seconds, and non-numeric text.
        for (String duration : new String[]{"0", "86401", "ten"}) {
            screen.etDuration.setText(duration);
            screen.btnStart.performClick();
            assertEquals(duration, screen.getString(R.string.error_invalid_seconds), ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected attempts may register a provider or disable the start button.
        assertTrue(screen.getMockProviders().isEmpty());
        assertTrue(screen.btnStart.isEnabled());

        // The edge values themselves are taken.
        screen.etDuration.setText("86400");
        screen.btnStart.performClick();
        DiagnosticsRun.idleFor(100);
        assertFalse(screen.btnStart.isEnabled());
        assertEquals(-90, ticked()[0], 2e-5);
        // The upper duration bound of 86400 is accepted, and the countdown is allowed a tolerance
        // of one second.
        assertEquals(86400, ticked()[2], 1);
    }

    @Test
    public void approximateLocationAloneShowsTheLastKnownFix() throws Exception {
        run.prepare().start();
        // The user gave only approximate location in the permission dialog.
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        // Only coarse location is granted, so the fix is placed on the network provider, and the
        // screen must show it as its current location.
        shadowOf(run.main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        run.openDiagnostics().getGpsMockButton().performClick();
        screen = awaitScreen();
        assertEquals(screen.getString(R.string.gps_current_format, 48.8566, 2.3522), screen.tvCurrent.getText().toString());
    }

    @Test
    public void mapDeveloperSettingsAndInstructions() throws Exception {
        openFromDiagnostics();
        screen.etLat.setText("48.8566");
        screen.etLng.setText("2.3522");
        screen.btnPickMap.performClick();
        Intent map = shadowOf(run.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent is a geo URI centred on the typed coordinates, with the same point as its
        // query; the label after the parenthesis is not checked.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:48.8566,2.3522?q=48.8566,2.3522("));

        screen.btnDevSettings.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(run.main).getNextStartedActivity().getAction());

        screen.btnInstructions.performClick();
        assertEquals(View.VISIBLE, screen.tvInstructions.getVisibility());
        assertEquals(screen.getString(R.string.hide_instructions), screen.btnInstructions.getText().toString());
        // The instructions button toggles both the visibility of the text and its own label.
        screen.btnInstructions.performClick();
        assertEquals(View.GONE, screen.tvInstructions.getVisibility());
    }
}
