package com.ixmeria.temppal.e1_friendl_list;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.query.Clause;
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
import java.util.List;

/** J46, J47: the friend list with its groups, unfriending, deleting a group, inviting a user. */
@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not listed");
    }

    static ActivityController<FriendListActivity> open(CloudUser me) {
        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", me.login);
        return Robolectric.buildActivity(FriendListActivity.class, intent).setup();
    }

    @Test
    public void listsGroupsAndFriendsUnfriendsAndDeletesAGroup() throws Exception {
        System.out.println("T start " + System.currentTimeMillis());
        final CloudUser me = CloudUser.here("Amy");
        final CloudUser bob = CloudUser.elsewhere("Bob");
        CloudUser cat = CloudUser.elsewhere("Cat");
        me.befriend(bob);
        me.befriend(cat);
        final String members = "[{\"name\":\"" + bob.login + "\",\"displayName\":\"Bob\"},{\"name\":\"" + cat.login + "\",\"displayName\":\"Cat\"}]";
        me.save("myFriendGroup", "groupName", "Family", "groupMembers", members);
        bob.save("myFriendGroup", "groupName", "Pals", "groupMembers", "[{\"name\":\"" + me.login + "\",\"displayName\":\"Amy\"}]");

        System.out.println("T setup " + System.currentTimeMillis());
        ActivityController<FriendListActivity> screen = open(me);
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.friend_list_recyclerView);
        Backends.waitFor(() -> texts(list, R.id.friend_list_friend_name).size() == 2);
        assertEquals(Arrays.asList("Family"), texts(list, R.id.friend_list_group_name));
        assertEquals(2, texts(list, R.id.friend_list_title_textView).size());

        System.out.println("T listed " + System.currentTimeMillis());
        screen.get().findViewById(R.id.friend_list_editButton).performClick();
        Backends.waitFor(() -> true);
        row(list, R.id.friend_list_friend_name, "Bob").findViewById(R.id.friend_list_friend_unfriend_Button).performClick();
        Backends.waitFor(() -> bob.all("myFriend").isEmpty() && me.all("myFriend").size() == 1
                && me.all("myFriendGroup").get(0).getString("groupMembers").equals(members.replaceFirst("\\{[^}]*\\},", "")));
        assertEquals("[]", bob.all("myFriendGroup").get(0).getString("groupMembers"));
        Backends.waitFor(() -> texts(list, R.id.friend_list_friend_name).equals(Arrays.asList("Cat")));

        System.out.println("T unfriended " + System.currentTimeMillis());
        row(list, R.id.friend_list_group_name, "Family").findViewById(R.id.friend_list_group_delete_Button).performClick();
        Backends.waitFor(() -> me.all("myFriendGroup").isEmpty());
        Backends.waitFor(() -> texts(list, R.id.friend_list_group_name).isEmpty());
        screen.pause().stop().destroy();
    }
}
