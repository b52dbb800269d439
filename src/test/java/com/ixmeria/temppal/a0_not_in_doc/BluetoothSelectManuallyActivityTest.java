/*
 * Installs two thermometers and opens manual pairing from Hal's card, choosing the second address.
 * It then checks both the list the scan fills and the outcome: the result code and user, which
 * device is connected, and the card's connected state.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardDriver;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The manual pairing screen lists the thermometers the scan finds and connects the one the
 * user taps for the card's user.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSelectManuallyActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void listsTheThermometersFoundAndConnectsTheOneTapped() throws Exception {
        String hal = DashboardDriver.localUser("Hal").getLoginName();
        Thermometer first = Thermometer.install("AA:BB:CC:DD:14:01", "Temp Pal 1", -40);
        // The device that is picked has the weaker signal, -70 against -40. That shows the
        // connection follows the tap and not signal strength.
        Thermometer second = Thermometer.install("AA:BB:CC:DD:14:02", "Temp Pal 2", -70);
        DashboardDriver dashboard = new DashboardDriver();

        ActivityController<BluetoothSelectManuallyActivity> pairing = dashboard.pairManually("Hal", "AA:BB:CC:DD:14:02");

        ListView devices = (ListView) pairing.get().findViewById(R.id.device_list_view);
        // The list is compared as a set, so the order in which scan results arrive does not
        // matter. Each item is the device name and its address joined by a newline.
        Set<Object> listed = new HashSet<>();
        for (int i = 0; i < devices.getCount(); i++) listed.add(devices.getItemAtPosition(i));
        assertEquals(new HashSet<>(Arrays.asList("Temp Pal 1\nAA:BB:CC:DD:14:01", "Temp Pal 2\nAA:BB:CC:DD:14:02")), listed);
        assertEquals(Activity.RESULT_OK, shadowOf(pairing.get()).getResultCode());
        // CONNECTED_USER_NAME holds Hal's login name from localUser, not the display name.
        assertEquals(hal, shadowOf(pairing.get()).getResultIntent().getStringExtra("CONNECTED_USER_NAME"));
        // Only the tapped device is connected; the other one stays disconnected.
        assertTrue(second.isConnected());
        assertFalse(first.isConnected());
        assertTrue(dashboard.connected("Hal"));
        dashboard.close();
    }
}
