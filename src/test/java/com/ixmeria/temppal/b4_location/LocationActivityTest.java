/*
 * Checks the user's own location on the reader screen and on the map. A GPS fix is fed to the
 * shadow location manager until the location tracker holds it. The address under the chart must
 * then equal what the geocoding server returns for those coordinates. The location row opens the
 * map in local mode, centred on the fix, with one marker whose info window shows the last reading.
 * The user, the reading and the reader screen come from helpers in the reader account test. At the
 * end, tearing down both screens must leave no location listener registered.
 */
package com.ixmeria.temppal.b4_location;

import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.TODAY;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.open;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.reading;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.text;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b1_reader_account.ReaderAccountActivity;
import com.ixmeria.temppal.geocoding.GeocodingServer;
import com.ixmeria.temppal.service.LocationTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * My address under the chart, and my place and last reading on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void myAddressAndMyPlaceOnTheMap() throws Exception {
        // Grants fine location permission to the application before the screen starts, so the
        // screen is allowed to request updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        user("anna");
        // The only reading, one minute after TODAY; its 37.25 is what the marker's info window
        // must show.
        reading("anna", TODAY.plusMinutes(1), 37.25);
        ActivityController<ReaderAccountActivity> reader = open("anna");
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0478);
        fix.setLongitude(121.5170);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setAccuracy(5f);
        final LocationManager manager = (LocationManager) reader.get().getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated again on every poll because it only reaches listeners that are
        // already registered. The wait ends once the tracker's last location carries the simulated
        // latitude.
        Backends.waitFor(() -> {
            shadowOf(manager).simulateLocation(fix);
            return LocationTracker.getLastLocation() != null && LocationTracker.getLastLocation().getLatitude() == 25.0478;
        });
        // Pausing and resuming makes the reader screen go through its resume again after the
        // tracker has the fix. The address text then fills in once the geocoding result arrives.
        reader.pause().resume();
        Backends.waitFor(() -> GeocodingServer.addressOf(25.0478, 121.5170).equals(text(reader.get(), R.id.account_location_text)));

        reader.get().findViewById(R.id.location_layout).performClick();
        Intent opened = shadowOf(reader.get()).getNextStartedActivity();
        // The location row starts the map with the "INTENT_LOCAL" flag, meaning the user's own
        // place.
        assertEquals("INTENT_LOCAL", opened.getStringExtra("INTENT_MAP_FLAG"));
        ActivityController<LocationActivity> map = Robolectric.buildActivity(LocationActivity.class, opened).setup();
        // The map field is set asynchronously, so the test waits for it before reading its camera
        // position through reflection.
        Backends.waitFor(() -> ReflectionHelpers.getField(map.get(), "map") != null);

        CameraPosition camera = ReflectionHelpers.getField(ReflectionHelpers.getField(map.get(), "map"), "cameraPosition");
        assertEquals(25.0478, camera.target.latitude, 0);
        assertEquals(121.5170, camera.target.longitude, 0);
        // One marker view for the single reading; its info window holds the temperature text.
        List<Object> markers = ReflectionHelpers.getField(map.get(), "markerViews");
        assertEquals(1, markers.size());
        View window = ReflectionHelpers.getField(markers.get(0), "infoWindow");
        assertEquals("37.25°C", ((TextView) window.findViewById(R.id.item_map_temp_textview)).getText().toString());
        map.pause().stop().destroy();
        reader.pause().stop().destroy();
        // leaving both screens stops their location updates
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }
}
