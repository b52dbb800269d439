/*
 * Drives the dashboard under Robolectric with simulated thermometers and checks the alerts raised
 * from incoming readings. Backends.start runs once for the class. Each test then saves users with
 * alert limits, installs a thermometer, pairs it to one user through DashboardDriver and waits for
 * samples before it feeds readings with DashboardDriver.notify. The outcome is read back through
 * Robolectric shadows of the dialog, vibrator, activity manager and notification manager, and each
 * test closes its dashboard at the end.
 */
package com.ixmeria.temppal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardDriver;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * A stored reading above the user's high limit raises the temperature alert on the dashboard,
 * for the user the reading belongs to only; with another app in front it comes as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureAlertManagerTest {

    /**
     * JUnit requires a static method here; it runs once before both tests, so the two tests share
     * the backends.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void aReadingAboveTheHighLimitRaisesTheAlert() throws Exception {
        RealmKiiUser jo = DashboardDriver.localUser("Jo");
        jo.setHighTempAlertEnable(true);
        // The 38.6 reading sent below is 0.6 above this limit, and that is what raises the alert.
        jo.setHighTempInCentigrade(38.0);
        RealmDataStore.INSTANCE.saveUser(jo);
        // This user is saved but is never paired with the thermometer in this test.
        RealmKiiUser al = DashboardDriver.localUser("Al");
        al.setHighTempAlertEnable(true);
        al.setHighTempInCentigrade(37.0);
        RealmDataStore.INSTANCE.saveUser(al);
        Thermometer thermometer = Thermometer.install("AA:BB:CC:DD:19:01", "Temp Pal J", -50);
        thermometer.setFirmware("V3.0"); // sends centi-degrees as measured
        DashboardDriver dashboard = new DashboardDriver();
        // Only the first user gets the thermometer, so its readings belong to that user.
        dashboard.pairManually("Jo", "AA:BB:CC:DD:19:01");
        DashboardDriver.waitForSamples(thermometer);

        DashboardDriver.notify(thermometer, 38.6, 9);

        // The alert is taken to be the dialog Robolectric saw created last.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The reading is shown with two decimals, so 38.6 appears as "38.60" between the
        // high-alert text and the Celsius unit.
        assertEquals("Jo" + dashboard.activity.getString(R.string.ALERT_MANAGER_HIGH_TEMP_ALERT) + " - 38.60"
                + dashboard.activity.getString(R.string.GLOBAL_CELSIUS_UNIT), DashboardDriver.message(alert));
        assertTrue(shadowOf((Vibrator) dashboard.activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Jo's reading is not Al's: Al, with a lower limit, gets no alert of it.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Dialogs without a message view are skipped before their text is read.
            assertFalse(shown.findViewById(android.R.id.message) != null && DashboardDriver.message(shown).startsWith("Al"));
        }

        // OK, back to normal, then another app comes in front: the next alert is a notification
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 37.0 is under the 38.0 limit, so this reading is back in range.
        DashboardDriver.notify(thermometer, 37.0, 9);
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        // The activity manager shadow now reports a task whose top activity belongs to another
        // package, so the app is not the one in front.
        shadowOf((ActivityManager) dashboard.activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
        DashboardDriver.notify(thermometer, 38.6, 9);
        // The notification posted with id 0 is read from the notification manager shadow.
        Notification notification = shadowOf((NotificationManager) dashboard.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The notification must carry the same text as the dialog checked above.
        assertEquals(DashboardDriver.message(alert), shadowOf(notification).getContentText().toString());
        dashboard.close();
    }

    @Test
    public void aLowReadingKeepsOneAlertWhileBothLimitsAreOn() throws Exception {
        RealmKiiUser kim = DashboardDriver.localUser("Kim");
        kim.setHighTempAlertEnable(true);
        kim.setHighTempInCentigrade(38.0);
        kim.setLowTempAlertEnable(true);
        // A reading of 34.0 lies below this 35.0 limit, while the 38.0 high limit is not reached.
        kim.setLowTempInCentigrade(35.0);
        RealmDataStore.INSTANCE.saveUser(kim);
        Thermometer thermometer = Thermometer.install("AA:BB:CC:DD:19:02", "Temp Pal K", -50);
        thermometer.setFirmware("V3.0");
        DashboardDriver dashboard = new DashboardDriver();
        dashboard.pairManually("Kim", "AA:BB:CC:DD:19:02");
        DashboardDriver.waitForSamples(thermometer);

        DashboardDriver.notify(thermometer, 34.0, 9);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(DashboardDriver.message(alert).startsWith("Kim" + dashboard.activity.getString(R.string.ALERT_MANAGER_LOW_TEMP_ALERT)));
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // still below the low limit: the alert stands as given, no new one comes
        DashboardDriver.notify(thermometer, 34.0, 9);
        // assertSame shows that the repeated 34.0 reading created no newer dialog.
        assertSame(alert, ShadowDialog.getLatestDialog());
        dashboard.close();
    }
}
