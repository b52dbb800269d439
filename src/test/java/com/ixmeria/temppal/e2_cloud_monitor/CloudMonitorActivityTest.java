/*
 * Checks the cloud monitor screen from start to end against the test backends. It stores a user
 * with three monitored friends and their readings, then opens the screen with that user's login.
 * It waits for the polled latest temperatures and the temperature sort, and answers the
 * high-temperature alert. It then drags a row in edit mode, switches the order back and removes a
 * friend, checking the cloud records each removal writes. The monitoredFriend and open helpers are
 * static so other screen tests can build the same starting state.
 */
package com.ixmeria.temppal.e2_cloud_monitor;

import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.row;
import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivelor.cloud.query.Clause;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.view.TemperatureView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Friends' latest temperatures, their alerts, reordering and removing a friend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CloudMonitorActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        // Runs once before any test in the class; every test here reads and writes through these
        // backends.
        Backends.start();
    }

    /** A friend who let me monitor them and whose request I accepted. */
    public static CloudUser monitoredFriend(CloudUser me, String name) {
        CloudUser friend = CloudUser.elsewhere(name);
        friend.save("myFriend", "userName", me.login, "allowRead", "yes");
        me.save("myFriend", "userName", friend.login);
        me.save("myNotification", "userName", friend.login, "displayName", name, "notificationType", "monitor", "state", "accept");
        return friend;
    }

    public static ActivityController<CloudMonitorActivity> open(CloudUser me) {
        // The screen finds its user through this extra key; setup() then takes the activity
        // through create, start and resume.
        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", me.login);
        return Robolectric.buildActivity(CloudMonitorActivity.class, intent).setup();
    }

    private static String temperature(RecyclerView list, String name) {
        // Finds the row whose account text equals the name and returns the string its
        // TemperatureView shows, for example "38.60".
        return ((TemperatureView) row(list, R.id.item_cloud_user_account, name).findViewById(R.id.item_cloud_temp_view)).getTemp();
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event gets the same down time and event time; idling the main looper afterwards
        // runs whatever the list posted, so the next event sees the updated state.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsFriendsLatestTemperaturesWithAlertsReordersAndRemoves() throws Exception {
        final CloudUser me = CloudUser.here("Amy");
        CloudUser bob = monitoredFriend(me, "Bob");
        final CloudUser cat = monitoredFriend(me, "Cat");
        // Bob has two readings; only the later 09:00 one at 38.6 is expected on screen, not the
        // earlier 37.0.
        bob.upload("080000", 37.0, "true");
        bob.upload("090000", 38.6, "true");
        cat.upload("090000", 36.8, "true");
        monitoredFriend(me, "Dan").upload("090000", 36.5, "true");

        Backends.phoneWithATone();
        ActivityController<CloudMonitorActivity> screen = open(me);
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.cloud_recycler_view);
        // The first wait only needs three rows; the names and temperatures are checked once the
        // poll has filled them in.
        Backends.waitFor(() -> texts(list, R.id.item_cloud_user_account).size() == 3);
        // the 10 s poll fills in the latest readings and sorts by temperature
        Backends.waitFor(() -> texts(list, R.id.item_cloud_user_account).equals(Arrays.asList("Bob", "Cat", "Dan"))
                && temperature(list, "Dan").equals("36.50"));
        // Every row shows 38.0 as its highest value and the placeholder --.- as its lowest.
        assertEquals("38.60", temperature(list, "Bob"));
        assertEquals(Arrays.asList("38.0", "38.0", "38.0"), texts(list, R.id.item_cloud_highest_temperature));
        assertEquals(Arrays.asList("--.-", "--.-", "--.-"), texts(list, R.id.item_cloud_lowest_temperature));
        // Bob's 38.6 is above the 38.0 shown as highest, so the latest dialog is expected to be an
        // alert whose message starts with his name and the high-temperature text.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Bob" + screen.get().getString(R.string.ALERT_MANAGER_HIGH_TEMP_ALERT)));
        // Dismisses the alert through its positive button before edit mode is used.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        screen.get().findViewById(R.id.cloud_edit_button).performClick();
        // The condition holds at once, so this is only the single pass waitFor makes before the
        // handle is measured.
        Backends.waitFor(() -> true);
        View bobRow = row(list, R.id.item_cloud_user_account, "Bob");
        View handle = bobRow.findViewById(R.id.item_cloud_reorder_imageButton);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Turns the handle's window position into list coordinates, one pixel inside its corner; a
        // handle at (300, 500) in a list at (0, 80) gives (301, 421).
        float x = at[0] - origin[0] + 1;
        float y = at[1] - origin[1] + 1;
        // the handle is dragged down past the middle card
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Six moves of 0.2 row heights carry the finger 1.2 rows down, past the middle of Cat's
        // card, so Bob lands second.
        for (int step = 1; step <= 6; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + step * bobRow.getHeight() * 0.2f);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + bobRow.getHeight() * 1.2f);
        Backends.waitFor(() -> texts(list, R.id.item_cloud_user_account).equals(Arrays.asList("Cat", "Bob", "Dan")));
        TextView order = (TextView) screen.get().findViewById(R.id.cloud_order_button);
        // After a manual reorder, the order button shows the custom-order label; clicking it goes
        // back to the temperature sort of Bob, Cat, Dan.
        assertEquals(screen.get().getString(R.string.CLOUD_MONITOR_CUSTOMED), order.getText().toString());
        order.performClick();
        Backends.waitFor(() -> texts(list, R.id.item_cloud_user_account).equals(Arrays.asList("Bob", "Cat", "Dan")));

        row(list, R.id.item_cloud_user_account, "Cat").findViewById(R.id.item_cloud_remove_imageButton).performClick();
        Backends.waitFor(() -> texts(list, R.id.item_cloud_user_account).equals(Arrays.asList("Bob", "Dan")));
        // Removing Cat sets allowRead to no on Cat's myFriend row for me and marks my notification
        // from Cat as deleted.
        assertEquals("no", cat.query("myFriend", Clause.equalTo("userName", me.login)).get(0).getString("allowRead"));
        assertEquals("deleted", me.query("myNotification", Clause.equalTo("userName", cat.login)).get(0).getString("state"));
        screen.pause().stop().destroy();
    }
}
