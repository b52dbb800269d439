package com.ixmeria.temppal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;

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

/**
 * J19: a stored reading above the user's high limit raises the temperature alert on the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureAlertManagerTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void aReadingAboveTheHighLimitRaisesTheAlert() throws Exception {
        RealmKiiUser jo = DashboardDriver.localUser("Jo");
        jo.setHighTempAlertEnable(true);
        jo.setHighTempInCentigrade(38.0);
        RealmDataStore.INSTANCE.saveUser(jo);
        Thermometer thermometer = Thermometer.install("AA:BB:CC:DD:19:01", "Temp Pal J", -50);
        thermometer.setFirmware("V3.0"); // sends centi-degrees as measured
        DashboardDriver dashboard = new DashboardDriver();
        dashboard.pairManually("Jo", "AA:BB:CC:DD:19:01");
        DashboardDriver.waitForSamples(thermometer);

        DashboardDriver.notify(thermometer, 38.6, 9);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Jo" + dashboard.activity.getString(R.string.ALERT_MANAGER_HIGH_TEMP_ALERT) + " - 38.60"
                + dashboard.activity.getString(R.string.GLOBAL_CELSIUS_UNIT), DashboardDriver.message(alert));
        assertTrue(shadowOf((Vibrator) dashboard.activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        dashboard.close();
    }
}
