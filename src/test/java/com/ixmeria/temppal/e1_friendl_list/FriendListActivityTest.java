/*
 * Exercises the friend list screen against the Backends and CloudUser fixtures, waiting with
 * Backends.waitFor until each asynchronous change shows in the list or in the users' cloud
 * buckets. The texts and row helpers, also used by the other friend-screen tests, read the
 * RecyclerView by view id, since group, friend and title rows carry different ids. The tests cover
 * listing and unfriending, deleting a group, an unfriend whose other side is missing, creating a
 * group without a photo, and searching users to send an invitation.
 */
package com.ixmeria.temppal.e1_friendl_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivelor.cloud.core.KiiObject;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The friend list with its groups, unfriending, deleting a group, inviting a user. */
@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Collects the text of the given view id from each attached row that has it, in screen order;
     * rows of other kinds lack the id and are skipped, and only children already laid out are
     * seen.
     */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first attached row whose view with the given id shows exactly that text, and
     * fails the test with an AssertionError when none does.
     */
    public static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * Opens the friend list for the given user through the login extra and runs it to resumed.
     */
    static ActivityController<FriendListActivity> open(CloudUser me) {
        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", me.login);
        return Robolectric.buildActivity(FriendListActivity.class, intent).setup();
    }

    @Test
    public void listsGroupsAndFriendsUnfriendsAndDeletesAGroup() throws Exception {
        final CloudUser me = CloudUser.here("Amy");
        final CloudUser bob = CloudUser.elsewhere("Bob");
        CloudUser cat = CloudUser.elsewhere("Cat");
        me.befriend(bob);
        me.befriend(cat);
        final String members = "[{\"name\":\"" + bob.login + "\",\"displayName\":\"Bob\"},{\"name\":\"" + cat.login + "\",\"displayName\":\"Cat\"}]";
        me.save("myFriendGroup", "groupName", "Family", "groupMembers", members);
        // Bob's own group lists Amy, so unfriending Bob must also remove her from it.
        bob.save("myFriendGroup", "groupName", "Pals", "groupMembers", "[{\"name\":\"" + me.login + "\",\"displayName\":\"Amy\"}]");

        ActivityController<FriendListActivity> screen = open(me);
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.friend_list_recyclerView);
        Backends.waitFor(() -> texts(list, R.id.friend_list_friend_name).size() == 2);
        assertEquals(Arrays.asList("Family"), texts(list, R.id.friend_list_group_name));
        // Two title rows are expected alongside the one group and the two friends.
        assertEquals(2, texts(list, R.id.friend_list_title_textView).size());

        screen.get().findViewById(R.id.friend_list_editButton).performClick();
        // The condition is always true, so this call adds only what waitFor does before its first
        // check.
        Backends.waitFor(() -> true);
        row(list, R.id.friend_list_friend_name, "Bob").findViewById(R.id.friend_list_friend_unfriend_Button).performClick();
        // The unfriend must reach three places: Bob's friend list empties, Amy keeps one friend,
        // and Family loses Bob; replaceFirst strips the first {...} object and its comma, so the
        // expected members are Cat's entry alone.
        Backends.waitFor(() -> bob.all("myFriend").isEmpty() && me.all("myFriend").size() == 1
                && me.all("myFriendGroup").get(0).getString("groupMembers").equals(members.replaceFirst("\\{[^}]*\\},", "")));
        // Bob's Pals group held only Amy, so it ends as an empty JSON array.
        assertEquals("[]", bob.all("myFriendGroup").get(0).getString("groupMembers"));
        Backends.waitFor(() -> texts(list, R.id.friend_list_friend_name).equals(Arrays.asList("Cat")));

        // Deleting the group removes it both from Amy's bucket and from the list.
        row(list, R.id.friend_list_group_name, "Family").findViewById(R.id.friend_list_group_delete_Button).performClick();
        Backends.waitFor(() -> me.all("myFriendGroup").isEmpty());
        Backends.waitFor(() -> texts(list, R.id.friend_list_group_name).isEmpty());
        screen.pause().stop().destroy();
    }

    @Test
    public void unfriendingSomeoneWhoHasDroppedMeShowsAnError() throws Exception {
        final CloudUser me = CloudUser.here("Amy");
        CloudUser bob = CloudUser.elsewhere("Bob");
        // Only Amy's side of the friendship exists; Bob has no myFriend entry for her.
        me.save("myFriend", "userName", bob.login);
        ActivityController<FriendListActivity> screen = open(me);
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.friend_list_recyclerView);
        Backends.waitFor(() -> texts(list, R.id.friend_list_friend_name).equals(Arrays.asList("Bob")));

        screen.get().findViewById(R.id.friend_list_editButton).performClick();
        Backends.waitFor(() -> true);
        row(list, R.id.friend_list_friend_name, "Bob").findViewById(R.id.friend_list_friend_unfriend_Button).performClick();
        Backends.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The unfriend shows the generic try-again toast, yet Amy's own entry is still removed.
        assertEquals(screen.get().getString(R.string.TOAST_ERROR_TRY_AGAIN), ShadowToast.getTextOfLatestToast());
        assertTrue(me.all("myFriend").isEmpty());
        screen.pause().stop().destroy();
    }

    @Test
    public void aGroupWithoutAPhotoGetsACopyOfTheDefaultImage() throws Exception {
        ActivityController<FriendListActivity> screen = open(CloudUser.here("Amy"));
        ((GridView) screen.get().findViewById(R.id.menu_gridview)).performItemClick(null, 1, 1);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.dialog_new_group_editText)).setText("Family");
        nameDialog.findViewById(R.id.dialog_new_group_ok_button).performClick();

        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("Family", next.getStringExtra("INTENT_GROUP_NAME"));
        // No photo was picked, yet the started screen gets a photo Uri whose file decodes as an
        // image.
        assertNotNull(BitmapFactory.decodeFile(((Uri) next.getParcelableExtra("INTENT_PHOTO_URI")).getPath()));
        // Making the copy must not recycle the bitmap behind the default drawable resource.
        assertFalse(((BitmapDrawable) screen.get().getResources().getDrawable(R.drawable.user_default_image)).getBitmap().isRecycled());
        screen.pause().stop().destroy();
    }

    @Test
    public void searchesAUserByLoginNameAndSendsAnInvitation() throws Exception {
        CloudUser me = CloudUser.here("Amy");
        final CloudUser dan = CloudUser.elsewhere("Dan");
        ActivityController<FriendListActivity> screen = open(me);
        final RecyclerView results = (RecyclerView) screen.get().findViewById(R.id.search_friend_recyclerView);

        ((SearchView) screen.get().findViewById(R.id.friend_search_view)).setQuery(dan.login, false);
        Backends.waitFor(() -> texts(results, R.id.friend_list_search_name).equals(Arrays.asList("Dan")));
        row(results, R.id.friend_list_search_name, "Dan").findViewById(R.id.add_friend_button).performClick();

        // The invitation lands in Dan's myNotification bucket as an addFriend entry naming Amy's
        // login and display name.
        Backends.waitFor(() -> !dan.query("myNotification", Clause.equalTo("notificationType", "addFriend")).isEmpty());
        KiiObject invitation = dan.all("myNotification").get(0);
        assertEquals(me.login, invitation.getString("userName"));
        assertEquals("Amy", invitation.getString("displayName"));
        Backends.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.get().getString(R.string.FRIEND_LIST_SEND_INVITATION_TO) + "Dan", message.getText().toString());
        // Exactly one push is taken for Dan's reader ID.
        List<JsonObject> pushes = Backends.cloud.takeMessages(dan.reader.getID());
        assertEquals(1, pushes.size());
        JsonObject data = pushes.get(0).getAsJsonObject("message").getAsJsonObject("data");
        assertEquals("Amy" + screen.get().getString(R.string.FRIEND_LIST_PUSH_TOPIC_MESSAGE_BODY), data.get("alertBody").getAsString());
        assertEquals("contact_" + dan.login, pushes.get(0).get("topic").getAsString().replaceAll(".*/", ""));
        screen.pause().stop().destroy();
    }

    @Test
    public void aLoginNameNobodyHasEmptiesTheSearchResults() throws Exception {
        CloudUser me = CloudUser.here("Amy");
        CloudUser dan = CloudUser.elsewhere("Dan");
        ActivityController<FriendListActivity> screen = open(me);
        final RecyclerView results = (RecyclerView) screen.get().findViewById(R.id.search_friend_recyclerView);
        SearchView search = (SearchView) screen.get().findViewById(R.id.friend_search_view);

        // Searching by email also finds Dan.
        search.setQuery(dan.email, false);
        Backends.waitFor(() -> texts(results, R.id.friend_list_search_name).equals(Arrays.asList("Dan")));
        search.setQuery("nobody" + dan.login, false);
        Backends.waitFor(() -> results.getAdapter().getItemCount() == 0);
        // An empty result keeps the results list visible rather than hiding it.
        assertEquals(View.VISIBLE, results.getVisibility());
        search.setQuery(dan.login, false);
        Backends.waitFor(() -> texts(results, R.id.friend_list_search_name).equals(Arrays.asList("Dan")));
        // A query that is neither Dan's login nor his email returns nothing.
        search.setQuery("Dan Smith", false);
        Backends.waitFor(() -> results.getAdapter().getItemCount() == 0);
        // Searching Dan's login again after an empty result brings exactly one row back.
        search.setQuery(dan.login, false);
        Backends.waitFor(() -> results.getAdapter().getItemCount() == 1);
        screen.pause().stop().destroy();
    }
}
