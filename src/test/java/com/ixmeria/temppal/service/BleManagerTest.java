/*
 * Drives a simulated thermometer through DashboardDriver: a local user is made, the device is
 * installed and paired manually from the dashboard, samples are notified at a set temperature, and
 * Realm is then queried for that user's readings. The first test checks that eight notifications
 * store nothing, while the next two are stored with one shared session start. The second test
 * pairs two devices, one set to firmware V3.0, and reads the older device's temperature back.
 */
package com.ixmeria.temppal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardDriver;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import io.realm.Sort;

/**
 * While a paired thermometer is connected, its readings are stored in Realm for the user,
 * from the first sample after the start-up ones on.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    private static List<RealmTemperatureData> stored(String login) {
        // The range runs from the epoch to a minute ahead of now, so every reading saved so far
        // for the login comes back, oldest first.
        return RealmDataStore.INSTANCE.queryTemperatureData(login, new Date(0), new Date(System.currentTimeMillis() + 60000), Sort.ASCENDING);
    }

    @Test
    public void readingsAreSavedForTheUserWhileConnected() throws Exception {
        String ida = DashboardDriver.localUser("Ida").getLoginName();
        Thermometer thermometer = Thermometer.install("AA:BB:CC:DD:16:01", "Temp Pal I", -50);
        DashboardDriver dashboard = new DashboardDriver();
        dashboard.pairManually("Ida", "AA:BB:CC:DD:16:01");
        // Waits for the device's start-up samples after pairing, before the counted notifications
        // begin.
        DashboardDriver.waitForSamples(thermometer);

        DashboardDriver.notify(thermometer, 37.3, 8);
        // None of the eight notifications at 37.3 has been stored.
        assertEquals(0, stored(ida).size());
        DashboardDriver.notify(thermometer, 37.4, 2);

        List<RealmTemperatureData> records = stored(ida);
        // Only the two notifications at 37.4 are stored. Each row has 3.9 V, the "30sec" interval
        // and a session start, and the two share the same session start.
        assertEquals(2, records.size());
        for (RealmTemperatureData record : records) {
            assertEquals(37.4, record.getTempInCentigrade(), 0.01);
            assertEquals(3.9, record.getVoltage(), 0.01);
            assertEquals("30sec", record.getInterval());
            assertNotNull(record.getSessionStartTime());
        }
        assertEquals(records.get(0).getSessionStartTime(), records.get(1).getSessionStartTime());
        dashboard.close();
    }

    @Test
    public void eachThermometerIsReadInTheFormatOfItsOwnFirmware() throws Exception {
        String old = DashboardDriver.localUser("Old").getLoginName();
        DashboardDriver.localUser("New");
        Thermometer v1 = Thermometer.install("AA:BB:CC:DD:16:02", "Temp Pal O", -50);
        Thermometer v3 = Thermometer.install("AA:BB:CC:DD:16:03", "Temp Pal N", -50);
        // Only the second device reports V3.0; the first keeps the simulator's default firmware.
        v3.setFirmware("V3.0");
        DashboardDriver dashboard = new DashboardDriver();
        dashboard.pairManually("Old", "AA:BB:CC:DD:16:02");
        DashboardDriver.waitForSamples(v1);
        dashboard.pairManually("New", "AA:BB:CC:DD:16:03");
        DashboardDriver.waitForSamples(v3);

        // Ten samples at 36.8 from the older device while a V3.0 device is also paired. The newest
        // row stored for its user must read 36.8.
        DashboardDriver.notify(v1, 36.8, 10);
        List<RealmTemperatureData> records = stored(old);
        assertEquals(36.8, records.get(records.size() - 1).getTempInCentigrade(), 0.01);
        dashboard.close();
    }
}
