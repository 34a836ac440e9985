/*
 * Drives nearby share from the settings screen of a started app. Both tests store a nearby key and
 * options in the "preferences" file before opening settings and tapping the nearby switch; with
 * Bluetooth on and permissions granted, a second NearbyAPIHelper discovering in the same process
 * must receive the stored options, while with Bluetooth off the switch falls back unchecked with a
 * toast.
 */
package com.valtavo.lib;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.valtavo.lib.feature.settings.SettingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nearby share from the settings screen: the options go to a device nearby. */
@RunWith(RobolectricTestRunner.class)
public class NearbyAPIHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StartedApp started;

    @After
    public void tearDown() {
        // started stays null when StartedApp.start fails, so there is nothing to stop then.
        if (started != null) started.stop();
    }

    private View view(int id) {
        // Reads from the NavigationActivity that started's main controller holds, so the id must
        // be in its current view tree.
        return started.main.get().findViewById(id);
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    @Test
    public void nearbyShareAdvertisesAndAPeerReceivesTheOptions() throws Exception {
        started = StartedApp.start(app);
        // Nearby share is offered when a nearby key is stored; the options are what it shares.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("key_nearby_key", "nearby-key").putString("key_nearby_options", "{\"protocol\":1}").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingFragment fragment = started.openSettings();
        assertEquals(View.VISIBLE, view(R.id.nearby_layout).getVisibility());

        view(R.id.nearby).performClick();
        // Up to 40 steps of 250 ms of looper time, each with 50 ms of real sleep, for advertising
        // to begin.
        assertTrue(StartedApp.settleUntil(() -> fragment.mNearbyAPIHelper.isAdvertising, 40));
        assertTrue(checked(R.id.nearby));

        List<String> received = new ArrayList<>();
        // The peer plays the nearby device; each text it receives is appended to received.
        NearbyAPIHelper peer = new NearbyAPIHelper(app, "", received::add);
        peer.startDiscovery();
        assertTrue(StartedApp.settleUntil(() -> !received.isEmpty(), 40));
        // The first text received equals the stored options string unchanged.
        assertEquals("{\"protocol\":1}", received.get(0));
        assertNotNull(fragment.mNearbyAPIHelper.endpointId);

        // Ends advertising, the connection and discovery so neither helper stays active after the
        // test.
        fragment.mNearbyAPIHelper.connectionsClient.stopAdvertising();
        fragment.mNearbyAPIHelper.connectionsClient.disconnectFromEndpoint(fragment.mNearbyAPIHelper.endpointId);
        peer.connectionsClient.stopDiscovery();
    }

    @Test
    public void nearbyShareWithBluetoothOffIsTurnedBackOff() throws Exception {
        started = StartedApp.start(app);
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("key_nearby_key", "nearby-key").putString("key_nearby_options", "{}").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SettingFragment fragment = started.openSettings();

        view(R.id.nearby).performClick();
        // One round of 500 ms looper time is given for the switch to be reset.
        StartedApp.settle(1);
        assertFalse(checked(R.id.nearby));
        assertFalse(fragment.mNearbyAPIHelper.isAdvertising);
        assertEquals("Required to TURN ON Bluetooth.", ShadowToast.getTextOfLatestToast());
    }
}
