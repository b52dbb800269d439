/*
 * Checks the upload path end to end under Robolectric. A cloud user with cloud computing on and
 * the "10sec" scenario pairs a thermometer, one reading is sent and read back from the local
 * store, and the test waits until no unuploaded data is left. The group's objects are then fetched
 * through the repository, and each field of the single object is compared with the stored reading
 * or with the user's settings.
 */
package com.ixmeria.temppal.service;

import static org.junit.Assert.assertEquals;

import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.query.Query2;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardDriver;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.realm.Sort;

/**
 * With cloud computing on, the readings of a paired thermometer go up every upload interval
 * as "myTemperature" objects in the user's group, and are marked uploaded in Realm.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureSyncManagerTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void readingsReachTheUsersGroupAsMyTemperatureObjects() throws Exception {
        // CloudUser.here supplies the user's local record, login and group, and the code below
        // uses all three.
        CloudUser kim = CloudUser.here("Kim");
        kim.local.setCloudComputingFunctionEnable(true);
        kim.local.setScenarioMode("10sec");
        RealmDataStore.INSTANCE.saveUser(kim.local);
        Thermometer thermometer = Thermometer.install("AA:BB:CC:DD:20:01", "Temp Pal K", -50);
        DashboardDriver dashboard = new DashboardDriver();
        dashboard.pairManually("Kim", "AA:BB:CC:DD:20:01");
        DashboardDriver.waitForSamples(thermometer);
        DashboardDriver.notify(thermometer, 37.1, 9);
        // Takes the first stored reading in ascending time between the epoch and one minute from
        // now.
        final RealmTemperatureData reading = RealmDataStore.INSTANCE.queryTemperatureData(kim.login, new Date(0),
                new Date(System.currentTimeMillis() + 60000), Sort.ASCENDING).get(0);

        // the next interval run uploads it and marks it uploaded
        Backends.waitFor(() -> RealmDataStore.INSTANCE.getUnuploadedTemperatureData(kim.login, new Date(0)).isEmpty());

        // toBlocking().single() waits for the query's one emission and fails if there is not
        // exactly one.
        List<KiiObject> uploaded = KiiRepository.INSTANCE.queryGroupObjects(kim.group, "myTemperature", true, new Query2())
                .toBlocking().single().getObjects();
        assertEquals(1, uploaded.size());
        KiiObject o = uploaded.get(0);
        // Locale.US keeps a dot as the decimal separator; a stored 37.1 gives "37.10".
        assertEquals(String.format(Locale.US, "%.2f", reading.getTempInCentigrade()), o.getString("temperature"));
        assertEquals(String.format(Locale.US, "%.4f", reading.getVoltage()), o.getString("voltage"));
        // The test sets no limits or alert flags, so these four fields hold whatever the saved
        // user already carries.
        assertEquals("no", o.getString("highAlert"));
        assertEquals("39.5", o.getString("highTemp"));
        assertEquals("no", o.getString("lowAlert"));
        assertEquals("34.5", o.getString("lowTemp"));
        assertEquals("10sec", o.getString("interval"));
        assertEquals(TemperatureConverter.getScenarioName("10sec"), o.getString("scenario"));
        // Date and time are formatted from the reading's record time in the default time zone.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(reading.getRecordTime()), o.getString("date"));
        assertEquals(new SimpleDateFormat("HHmmss").format(reading.getRecordTime()), o.getString("time"));
        // The session start is given as whole seconds since the epoch; integer division drops the
        // milliseconds.
        assertEquals(String.valueOf(reading.getSessionStartTime().getTime() / 1000), o.getString("sessionStartTime"));
        assertEquals("true", o.getString("isConnect"));
        dashboard.close();
    }
}
