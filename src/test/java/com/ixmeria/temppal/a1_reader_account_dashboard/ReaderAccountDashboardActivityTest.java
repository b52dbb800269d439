/*
 * Robolectric tests that pair stored users with thermometers through DashboardDriver and then feed
 * samples or disconnects to check the dashboard's reactions. They cover card order by reading, a
 * dragged order overriding that order, cutting a link off from the card's alert, the low-battery
 * dialog, and the connectivity dialog with the message sent to a friend. Every test waits with
 * waitForSamples, or asserts the connection, before it relies on samples arriving. Each test
 * closes its driver at the end.
 */
package com.ixmeria.temppal.a1_reader_account_dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dashboard's live cards with thermometers paired to its users: sorting, cutting a
 * connection off, the low-battery warning and the connectivity warning.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderAccountDashboardActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void cardsFollowTheTemperatureUntilTheUserDragsOne() throws Exception {
        DashboardDriver.localUser("Ann");
        DashboardDriver.localUser("Ben");
        // Each thermometer gets a distinct address, because pairManually taps the listed device
        // whose text ends with that address.
        Thermometer ann = Thermometer.install("AA:BB:CC:DD:11:01", "Temp Pal A", -60);
        Thermometer ben = Thermometer.install("AA:BB:CC:DD:11:02", "Temp Pal B", -50);
        DashboardDriver dashboard = new DashboardDriver();
        dashboard.pairManually("Ann", "AA:BB:CC:DD:11:01");
        dashboard.pairManually("Ben", "AA:BB:CC:DD:11:02");
        // Samples sent before the app has enabled notifications would be lost, so the test blocks
        // until both thermometers accept them.
        DashboardDriver.waitForSamples(ann);
        DashboardDriver.waitForSamples(ben);

        DashboardDriver.notify(ann, 36.5, 1);
        DashboardDriver.notify(ben, 38.2, 1);
        // Ben's 38.2 is above Ann's 36.5, so Ben comes first: cards are ordered highest reading
        // first.
        assertEquals(Arrays.asList("Ben", "Ann"), dashboard.names());
        DashboardDriver.notify(ann, 39.1, 1);
        // Ann's new 39.1 passes Ben's 38.2, so the two cards swap.
        assertEquals(Arrays.asList("Ann", "Ben"), dashboard.names());

        // in edit mode, drag Ben's card by its handle above Ann's
        dashboard.activity.findViewById(R.id.edit_button).performClick();
        // A value of -1 moves the touch up by a quarter of a card height on each of five steps,
        // 1.25 card heights in all, which is enough to pass Ann's card.
        dashboard.drag("Ben", -1);
        dashboard.activity.findViewById(R.id.done_button).performClick();
        assertEquals(Arrays.asList("Ben", "Ann"), dashboard.names());

        // the dragged order stays when Ann's reading is higher again
        DashboardDriver.notify(ann, 39.3, 1);
        // Ann's 39.3 is now above Ben's 38.2, yet the order stays as dragged, so a manual order
        // takes precedence over sorting by reading.
        assertEquals(Arrays.asList("Ben", "Ann"), dashboard.names());
        dashboard.close();
    }

    @Test
    public void cutOffDisconnectsTheThermometer() throws Exception {
        // The login name is kept so the BLE manager's per-user connection state can be queried at
        // the end.
        String cid = DashboardDriver.localUser("Cid").getLoginName();
        Thermometer thermometer = Thermometer.install("AA:BB:CC:DD:15:01", "Temp Pal C", -50);
        DashboardDriver dashboard = new DashboardDriver();
        dashboard.pairManually("Cid", "AA:BB:CC:DD:15:01");
        assertTrue(thermometer.isConnected());
        // Both sides are checked: the thermometer's own link, and the card's Bluetooth icon
        // showing as selected.
        assertTrue(dashboard.connected("Cid"));

        // Tapping the icon of a connected card opens the cut-off alert, as the message check
        // confirms, rather than the pairing chooser.
        AlertDialog cutOff = (AlertDialog) dashboard.tapBluetooth("Cid");
        assertEquals(dashboard.activity.getString(R.string.CUT_OFF_CONNECTION_CUT_OFF_COMMUNICATION), DashboardDriver.message(cutOff));
        cutOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The disconnect triggered by the positive button is processed on the main looper before
        // the assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(thermometer.isConnected());
        assertFalse(dashboard.connected("Cid"));
        // and not waiting to reconnect either
        assertEquals(BleManager.ConnectionState.NOT_CONNECTED, dashboard.activity.bluetoothManager.getConnectionState(cid));
        dashboard.close();
    }

    @Test
    public void lowVoltageRaisesTheBatteryWarning() throws Exception {
        DashboardDriver.localUser("Dee");
        Thermometer thermometer = Thermometer.install("AA:BB:CC:DD:17:01", "Temp Pal D", -50);
        DashboardDriver dashboard = new DashboardDriver();
        dashboard.pairManually("Dee", "AA:BB:CC:DD:17:01");
        DashboardDriver.waitForSamples(thermometer);

        // The voltage is set before the sample is sent, so the sample that arrives carries the new
        // value.
        thermometer.setVoltage(3.72);
        DashboardDriver.notify(thermometer, 36.6, 1);

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(dashboard.activity.getString(R.string.LOW_BATTER_DIALOG_LOW_BATTERY_ALARM), DashboardDriver.message(warning));
        // The warning does not end the link; the thermometer is still connected.
        assertTrue(thermometer.isConnected());
        dashboard.close();
    }

    @Test
    public void droppedConnectionWarnsAndTellsTheFriends() throws Exception {
        CloudUser eve = CloudUser.here("Eve");
        CloudUser fay = CloudUser.elsewhere("Fay");
        // Eve's cloud record names Fay as a friend with read permission; Fay is the friend
        // expected to receive the alert.
        eve.save("myFriend", "userName", fay.login, "allowRead", "yes");
        // The alert flag is set on Eve's local copy and then saved to Realm, so the dashboard
        // reads it when Eve's link drops.
        eve.local.setConnectivityAlertEnable(true);
        RealmDataStore.INSTANCE.saveUser(eve.local);
        Thermometer thermometer = Thermometer.install("AA:BB:CC:DD:18:01", "Temp Pal E", -50);
        DashboardDriver dashboard = new DashboardDriver();
        dashboard.pairManually("Eve", "AA:BB:CC:DD:18:01");

        // The link is dropped from the thermometer's side, not through the card.
        thermometer.disconnect();

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // The dialog text is the user's display name, " : ", then the connectivity failure string.
        assertEquals("Eve : " + dashboard.activity.getString(R.string.CONNECTIVITY_FAILURE), DashboardDriver.message(warning));
        final List<JsonObject> toFay = new ArrayList<>();
        // takeMessages drains the messages for Fay's reader id, and addAll returns true only when
        // it added something, so the wait ends at the first delivery.
        Backends.waitFor(() -> toFay.addAll(Backends.cloud.takeMessages(fay.reader.getID())));
        // The topic may be a path, so everything up to the last slash is removed; for example,
        // a/b/contact_x becomes contact_x.
        assertEquals("contact_" + fay.login, toFay.get(0).get("topic").getAsString().replaceAll(".*/", ""));
        assertEquals("Connectivity Failure - " + eve.login,
                toFay.get(0).getAsJsonObject("message").getAsJsonObject("data").get("alertBody").getAsString());

        // stop the reconnect attempts
        ((AlertDialog) dashboard.tapBluetooth("Eve")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dashboard.close();
    }
}
