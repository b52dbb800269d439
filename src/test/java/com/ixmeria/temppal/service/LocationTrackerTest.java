/*
 * Checks that a location fix reaches both the tracker and saved readings. The tracker's static
 * last location is cleared, the tracker is built and the main looper idled, and only then is a fix
 * simulated. The test waits until AddressResolver holds the address the geocoding server gives for
 * those coordinates. It then pairs a thermometer for a local user and checks that the first
 * unuploaded reading carries the fix's latitude, longitude and that address.
 */
package com.ixmeria.temppal.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.PreferenceRows;
import com.ixmeria.temppal.geocoding.GeocodingServer;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;

/**
 * The tracker follows the platform's fixes, keeps the last one and the address the geocoding
 * service gives for it, and the readings saved afterwards carry both.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void readingsSavedAfterAFixCarryItAndItsAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the tracker is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The last fix is kept for the whole process; this test starts without one.
        ReflectionHelpers.setStaticField(LocationTracker.class, "lastLocation", null);
        new LocationTracker(app);
        // Runs whatever the construction queued on the main looper before a fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0478);
        fix.setLongitude(121.5170);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The expected address is what the geocoding server returns for the same coordinates, and
        // the wait ends when AddressResolver has the same text.
        final String address = GeocodingServer.addressOf(25.0478, 121.5170);
        Backends.waitFor(() -> AddressResolver.INSTANCE.getLastAddress().equals(address));
        assertEquals(25.0478, LocationTracker.getLastLocation().getLatitude(), 1e-9);

        RealmKiiUser anna = new RealmKiiUser();
        anna.setLoginName("anna");
        RealmDataStore.INSTANCE.saveUser(anna);
        // The application's own BleManager is read from its field, so the paired thermometer saves
        // through the same store the test queries.
        BleManager ble = ReflectionHelpers.getField(app, "bleManager");
        final Thermometer thermometer = PreferenceRows.pair(ble, "AA:BB:CC:DD:EE:59", "anna");
        thermometer.setTemperature(36.8);
        // Each poll notifies a sample and then checks for a stored reading, so samples keep coming
        // until one has been saved.
        Backends.waitFor(() -> thermometer.notifySample()
                && !RealmDataStore.INSTANCE.getUnuploadedTemperatureData("anna", new Date(0)).isEmpty());
        List<RealmTemperatureData> saved = RealmDataStore.INSTANCE.getUnuploadedTemperatureData("anna", new Date(0));
        assertEquals(25.0478, saved.get(0).getLocationLatitude(), 1e-9);
        assertEquals(121.5170, saved.get(0).getLocationLongitude(), 1e-9);
        assertEquals(address, saved.get(0).getAddress());
        // Disconnecting stops further samples after the test.
        thermometer.disconnect();
    }
}
