/*
 * Checks that a monitored friend's place and last reading appear on the map when opened from the
 * cloud monitor. The friend uploads one reading, and the monitor list shows its place once the
 * poll brings it in. Tapping the friend's location row starts the map with the "INTENT_CLOUD"
 * flag. The map must centre on the coordinates checked below and show one marker with the
 * reading's temperature. Friend setup and opening the monitor come from the cloud monitor test;
 * row lookups come from the friend list test.
 */
package com.ixmeria.temppal.b4_location;

import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.row;
import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivity;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivityTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** A monitored friend's last place and reading on the map, from the cloud monitor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MonitoredFriendLocationTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void showsTheFriendsLastPlaceAndReading() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CloudUser me = CloudUser.here("Amy");
        // Amy monitors a friend named Bob, who uploads one reading of 37.25. The list later shows
        // its place as "Taipei 090000".
        CloudMonitorActivityTest.monitoredFriend(me, "Bob").upload("090000", 37.25, "true");
        Backends.phoneWithATone();
        ActivityController<CloudMonitorActivity> monitor = CloudMonitorActivityTest.open(me);
        final RecyclerView list = (RecyclerView) monitor.get().findViewById(R.id.cloud_recycler_view);
        // the 10 s poll brings the latest reading with its place
        Backends.waitFor(() -> texts(list, R.id.item_cloud_account_location_text).equals(Arrays.asList("Taipei 090000")));

        // row finds Bob's entry by the text in its account view. The location layout inside that
        // entry is what opens the map.
        row(list, R.id.item_cloud_user_account, "Bob").findViewById(R.id.item_cloud_location_layout).performClick();
        Intent opened = shadowOf(monitor.get()).getNextStartedActivity();
        // The cloud flag tells the map to show the friend's uploaded place instead of this
        // device's location.
        assertEquals("INTENT_CLOUD", opened.getStringExtra("INTENT_MAP_FLAG"));
        final ActivityController<LocationActivity> map = Robolectric.buildActivity(LocationActivity.class, opened).setup();
        // As with the local map, the test waits for the map field, which is set asynchronously,
        // before reading its camera by reflection.
        Backends.waitFor(() -> ReflectionHelpers.getField(map.get(), "map") != null);

        CameraPosition camera = ReflectionHelpers.getField(ReflectionHelpers.getField(map.get(), "map"), "cameraPosition");
        // No device fix is simulated in this test, so these coordinates can only have come from
        // the friend's uploaded reading.
        assertEquals(25.0330, camera.target.latitude, 0);
        assertEquals(121.5654, camera.target.longitude, 0);
        List<Object> markers = ReflectionHelpers.getField(map.get(), "markerViews");
        assertEquals(1, markers.size());
        View window = ReflectionHelpers.getField(markers.get(0), "infoWindow");
        assertEquals("37.25°C", ((TextView) window.findViewById(R.id.item_map_temp_textview)).getText().toString());
        map.pause().stop().destroy();
        monitor.pause().stop().destroy();
    }
}
