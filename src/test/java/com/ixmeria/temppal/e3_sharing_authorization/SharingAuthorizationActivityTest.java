/*
 * Checks the sharing authorization screen, where the user picks the friends and groups allowed to
 * read their data. Bob and Cat start as friends and Dan starts with read access. A Family group
 * holds Cat. The test switches Bob and Family on and Dan off, then presses done. It checks each
 * friend's allowRead flag, the user's group members, the pending monitor requests and the pushes
 * sent to each chosen friend's reader. It also checks that Dan got none of these.
 */
package com.ixmeria.temppal.e3_sharing_authorization;

import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.row;
import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.query.Clause;
import com.google.gson.JsonObject;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Choosing the friends and groups that may monitor me. */
@RunWith(RobolectricTestRunner.class)
public class SharingAuthorizationActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void chosenFriendsAndGroupMembersGetReadAccessAndAMonitorRequest() throws Exception {
        final CloudUser me = CloudUser.here("Amy");
        CloudUser bob = CloudUser.elsewhere("Bob");
        CloudUser cat = CloudUser.elsewhere("Cat");
        CloudUser dan = CloudUser.elsewhere("Dan");
        // Bob and Cat come from befriend. Dan is written by hand with allowRead yes, so his toggle
        // is expected to start selected.
        me.befriend(bob);
        me.befriend(cat);
        me.save("myFriend", "userName", dan.login, "allowRead", "yes");
        dan.save("myFriend", "userName", me.login);
        // Group members are stored as a JSON array string of login and displayName pairs; Family
        // holds only Cat.
        me.save("myFriendGroup", "groupName", "Family",
                "groupMembers", "[{\"name\":\"" + cat.login + "\",\"displayName\":\"Cat\"}]");

        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", me.login);
        final ActivityController<SharingAuthorizationActivity> screen = Robolectric.buildActivity(SharingAuthorizationActivity.class, intent).setup();
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.auth_friend_list_recyclerView);
        // Three friend rows are expected, plus a single group row named Family.
        Backends.waitFor(() -> texts(list, R.id.auth_list_friend_name).size() == 3);
        assertEquals(Arrays.asList("Family"), texts(list, R.id.auth_list_group_name));
        assertTrue(row(list, R.id.auth_list_friend_name, "Dan").findViewById(R.id.toggle_cloud_button).isSelected());

        // Switches Bob and Family on and Dan off. Cat is never toggled directly and is expected to
        // be granted through the group.
        for (String name : new String[] {"Bob", "Family", "Dan"}) {
            int id = name.equals("Family") ? R.id.auth_list_group_name : R.id.auth_list_friend_name;
            row(list, id, name).findViewById(R.id.toggle_cloud_button).performClick();
            // The condition holds at once, giving one waitFor pass between clicks.
            Backends.waitFor(() -> true);
        }
        screen.get().findViewById(R.id.auth_list_doneButton).performClick();
        // The done button should finish the activity, so the test waits for isFinishing before
        // reading the backend.
        Backends.waitFor(() -> screen.get().isFinishing());

        // Expected results: Bob yes, Cat yes through Family, Dan no because his toggle was
        // switched off.
        Map<String, String> allowRead = new HashMap<>();
        for (KiiObject friend : me.all("myFriend")) {
            allowRead.put(friend.getString("userName"), friend.getString("allowRead"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put(bob.login, "yes");
        expected.put(cat.login, "yes");
        expected.put(dan.login, "no");
        assertEquals(expected, allowRead);
        List<String> groupMembers = new ArrayList<>();
        // Collects the IDs of the members of my group, so each friend's reader ID can be looked up
        // in it.
        for (User member : me.group.fetchMembers()) groupMembers.add(member.getID());
        // Every chosen friend should have a pending monitor request naming me, have their reader
        // in my group, and have a push whose message.data.monitorUserName is my login.
        for (CloudUser friend : Arrays.asList(bob, cat)) {
            List<KiiObject> requests = friend.query("myNotification", Clause.and(
                    Clause.equalTo("notificationType", "monitor"), Clause.equalTo("state", "pending")));
            assertEquals(me.login, requests.get(0).getString("userName"));
            assertTrue(groupMembers.contains(friend.reader.getID()));
            List<JsonObject> pushes = Backends.cloud.takeMessages(friend.reader.getID());
            assertEquals(me.login, pushes.get(0).getAsJsonObject("message").getAsJsonObject("data").get("monitorUserName").getAsString());
        }
        // Dan was switched off, so he is expected to have no notification and no place in the
        // group.
        assertTrue(dan.all("myNotification").isEmpty());
        assertTrue(!groupMembers.contains(dan.reader.getID()));
        screen.pause().stop().destroy();
    }
}
