/*
 * Checks the invitation screen for a user with two pending addFriend notifications. The
 * notifications are seeded in the invitee's myNotification bucket, each naming the inviter's
 * login. The test then taps accept on one row and decline on the other, and after each tap waits
 * for the list to shrink before checking the cloud buckets of both sides.
 */
package com.ixmeria.temppal.e1_friendl_list;

import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.row;
import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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

/** Accepting one friend invitation and declining another. */
@RunWith(RobolectricTestRunner.class)
public class FriendInvitationActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void acceptingMakesFriendsOnBothSidesAndDecliningOnlyDropsTheInvitation() throws Exception {
        final CloudUser me = CloudUser.here("Amy");
        final CloudUser bob = CloudUser.elsewhere("Bob");
        final CloudUser cat = CloudUser.elsewhere("Cat");
        // as FriendListActivity.onFriendSelected stores them in the invitee's bucket
        me.save("myNotification", "userName", bob.login, "displayName", "Bob", "notificationType", "addFriend");
        me.save("myNotification", "userName", cat.login, "displayName", "Cat", "notificationType", "addFriend");

        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", me.login);
        ActivityController<FriendInvitationActivity> screen = Robolectric.buildActivity(FriendInvitationActivity.class, intent).setup();
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.friend_invitation_recyclerView);
        // Rows are listed in the order Bob, then Cat.
        Backends.waitFor(() -> texts(list, R.id.friend_invitation_name).equals(Arrays.asList("Bob", "Cat")));

        row(list, R.id.friend_invitation_name, "Bob").findViewById(R.id.friend_invitation_check_imageButton).performClick();
        Backends.waitFor(() -> texts(list, R.id.friend_invitation_name).equals(Arrays.asList("Cat")));
        // Accepting writes a myFriend entry on each side, each naming the other user's login.
        assertEquals(bob.login, me.all("myFriend").get(0).getString("userName"));
        assertEquals(me.login, bob.all("myFriend").get(0).getString("userName"));

        // Declining must remove the notification without writing any friendship for Cat, while
        // Bob's friendship from the accept stays, so exactly one myFriend entry remains.
        row(list, R.id.friend_invitation_name, "Cat").findViewById(R.id.friend_invitation_uncheck_imageButton).performClick();
        Backends.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(me.all("myNotification").isEmpty());
        assertTrue(cat.all("myFriend").isEmpty());
        assertEquals(1, me.all("myFriend").size());
        screen.pause().stop().destroy();
    }
}
