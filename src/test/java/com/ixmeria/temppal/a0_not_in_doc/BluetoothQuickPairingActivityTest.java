/*
 * Sets up a local user and two thermometers with different signal strengths, then runs quick
 * pairing from that user's dashboard card. It checks the result the pairing screen returns, which
 * device got connected, the card's connected state, and that a notified reading appears on the
 * card.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardDriver;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Quick pairing from a card connects the nearest thermometer for that card's user, and the
 * card then shows what the thermometer measures.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothQuickPairingActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void connectsTheNearestThermometerAndTheCardShowsItsTemperature() throws Exception {
        String gus = DashboardDriver.localUser("Gus").getLoginName();
        // At -80 against -45, this device has the weaker signal, so near is the one expected to
        // connect.
        Thermometer far = Thermometer.install("AA:BB:CC:DD:13:01", "Temp Pal far", -80);
        Thermometer near = Thermometer.install("AA:BB:CC:DD:13:02", "Temp Pal near", -45);
        DashboardDriver dashboard = new DashboardDriver();

        ActivityController<BluetoothQuickPairingActivity> pairing = dashboard.pairQuickly("Gus");

        assertEquals(Activity.RESULT_OK, shadowOf(pairing.get()).getResultCode());
        // The result carries the login name that localUser returned, not the display name Gus.
        assertEquals(gus, shadowOf(pairing.get()).getResultIntent().getStringExtra("CONNECTED_USER_NAME"));
        assertTrue(near.isConnected());
        assertFalse(far.isConnected());
        assertTrue(dashboard.connected("Gus"));
        DashboardDriver.waitForSamples(near);
        // The notified 36.9 is shown on the card with two decimals, as 36.90.
        DashboardDriver.notify(near, 36.9, 1);
        assertEquals("36.90", dashboard.temperature("Gus"));
        // Closing the dashboard driver ends the test's screens.
        dashboard.close();
    }
}
