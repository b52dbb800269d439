/*
 * Checks the monitor request screen against the test backends. Two pending monitor requests are
 * stored in the user's notifications before the screen opens. One request is accepted and the
 * other declined through the row buttons, and the test waits for each row to leave the list. It
 * then reads every stored notification back and checks the state each one ended in.
 */
package com.ixmeria.temppal.e2_cloud_monitor;

import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.row;
import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.texts;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.brivelor.cloud.core.KiiObject;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Accepting and declining requests to monitor a friend. */
@RunWith(RobolectricTestRunner.class)
public class MonitorCheckActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void acceptsOneMonitorRequestAndDeclinesAnother() throws Exception {
        final CloudUser me = CloudUser.here("Amy");
        CloudUser bob = CloudUser.elsewhere("Bob");
        CloudUser cat = CloudUser.elsewhere("Cat");
        // as SharingAuthorizationActivity stores them on the friends' side
        for (CloudUser friend : Arrays.asList(bob, cat)) {
            // Each request is stored under my own notifications, keyed by the friend's login and
            // in state pending.
            me.save("myNotification", "userName", friend.login, "displayName", friend.displayName,
                    "notificationType", "monitor", "state", "pending");
        }

        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", me.login);
        ActivityController<MonitorCheckActivity> screen = Robolectric.buildActivity(MonitorCheckActivity.class, intent).setup();
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.monitor_invitation_recyclerView);
        // Both requests must be listed, in this order, before any button is pressed.
        Backends.waitFor(() -> texts(list, R.id.cloud_invitation_name).equals(Arrays.asList("Bob", "Cat")));

        // The check button accepts Bob's request, and his row is expected to leave the list.
        row(list, R.id.cloud_invitation_name, "Bob").findViewById(R.id.cloud_invitation_check_imageButton).performClick();
        Backends.waitFor(() -> texts(list, R.id.cloud_invitation_name).equals(Arrays.asList("Cat")));
        // The uncheck button declines Cat's request; the wait ends only when the adapter holds no
        // items.
        row(list, R.id.cloud_invitation_name, "Cat").findViewById(R.id.cloud_invitation_uncheck_imageButton).performClick();
        Backends.waitFor(() -> list.getAdapter().getItemCount() == 0);

        // Collects state by userName across all my notifications; comparing the whole map also
        // fails if a row was added or left out.
        Map<String, String> states = new HashMap<>();
        for (KiiObject request : me.all("myNotification")) {
            states.put(request.getString("userName"), request.getString("state"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put(bob.login, "accept");
        expected.put(cat.login, "decline");
        assertEquals(expected, states);
        screen.pause().stop().destroy();
    }
}
