/*
 * Creates and edits friend groups through FriendListActivity, GroupListActivity and
 * AddGroupMemberActivity, then checks the stored myFriendGroup object in Amy's cloud bucket. Each
 * activity that the screens start is built by hand from the intent they recorded. pickPhoto
 * answers the gallery pick and crop requests, and addMembers runs the member picker and hands its
 * result back. Stored members form a JSON array of name and displayName objects, built here by
 * member.
 */
package com.ixmeria.temppal.e1_friendl_list;

import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.row;
import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TreeSet;

/** Creating a group with name, photo and members; changing its members and photo. */
@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * One member as stored in groupMembers: the login as name, then displayName, in that field
     * order.
     */
    private static String member(CloudUser user) {
        return "{\"name\":\"" + user.login + "\",\"displayName\":\"" + user.displayName + "\"}";
    }

    /** Picks a gallery image in the image source dialog and returns a cropped one, as the system apps do. */
    private static void pickPhoto(Activity screen) throws Exception {
        // The second button of the image source dialog is the gallery choice, which must start an
        // ACTION_PICK on external images.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_second_selection_button).performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File picked = new File(screen.getCacheDir(), "picked.jpg");
        // Writes a 40 by 40 JPEG to the cache directory and returns its file Uri as the pick
        // result.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picked));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The screen must follow the pick with a crop request on the same Uri that names its
        // output file in EXTRA_OUTPUT; a 20 by 20 JPEG is written there before the crop result
        // returns.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked), crop.getData());
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(cropped));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /**
     * Downloads the group object's body to a temp file and reports whether it is non-empty; any
     * exception returns false, so waitFor can keep polling it.
     */
    private static boolean hasPhoto(KiiObject group) {
        try {
            File file = File.createTempFile("body", ".jpg");
            KiiObject.createByUri(group.toUri()).downloadBody(file);
            return file.length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Ticks friends in AddGroupMemberActivity as started for result by GroupListActivity, then Done. */
    private static Intent addMembers(ActivityController<GroupListActivity> group, String offered, String... picked) throws Exception {
        // Expects the add-member screen to be started for result with request code 199, then waits
        // until the offered names, sorted and de-duplicated by the TreeSet and joined with commas,
        // equal offered, for example Cat,Dan.
        group.get().findViewById(R.id.group_list_add_member).performClick();
        ShadowActivity.IntentForResult add = shadowOf(group.get()).getNextStartedActivityForResult();
        assertEquals(199, add.requestCode);
        final ActivityController<AddGroupMemberActivity> adder = Robolectric.buildActivity(AddGroupMemberActivity.class, add.intent).setup();
        final RecyclerView friends = (RecyclerView) adder.get().findViewById(R.id.add_group_member_recyclerView);
        Backends.waitFor(() -> String.join(",", new TreeSet<>(texts(friends, R.id.add_group_member_name))).equals(offered));
        for (String name : picked) {
            // Each tap toggles one friend, followed by an always-true wait.
            row(friends, R.id.add_group_member_name, name).performClick();
            Backends.waitFor(() -> true);
        }
        adder.get().findViewById(R.id.add_group_member_done_button).performClick();
        // Done must finish the picker before its result intent and code are read.
        Backends.waitFor(() -> adder.get().isFinishing());
        Intent result = shadowOf(adder.get()).getResultIntent();
        // The result is delivered between pause and resume, the way an activity returning to the
        // front receives it.
        group.pause();
        shadowOf(group.get()).receiveResult(add.intent, shadowOf(adder.get()).getResultCode(), result);
        group.resume();
        adder.pause().stop().destroy();
        return result;
    }

    @Test
    public void createsAGroupWithANamePhotoAndMembers() throws Exception {
        final CloudUser me = CloudUser.here("Amy");
        CloudUser bob = CloudUser.elsewhere("Bob");
        CloudUser cat = CloudUser.elsewhere("Cat");
        me.befriend(bob);
        me.befriend(cat);
        ActivityController<FriendListActivity> friends = FriendListActivityTest.open(me);

        GridView menu = (GridView) friends.get().findViewById(R.id.menu_gridview);
        // Grid position 1 opens the new-group name dialog; tapping its image starts the photo flow
        // before the name is entered.
        menu.performItemClick(null, 1, 1);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        nameDialog.findViewById(R.id.dialog_new_group_roundedImageView).performClick();
        pickPhoto(friends.get());
        ((EditText) nameDialog.findViewById(R.id.dialog_new_group_editText)).setText("Family");
        nameDialog.findViewById(R.id.dialog_new_group_ok_button).performClick();

        Intent next = shadowOf(friends.get()).getNextStartedActivity();
        ActivityController<GroupListActivity> group = Robolectric.buildActivity(GroupListActivity.class, next).setup();
        assertEquals("Family", ((TextView) group.get().findViewById(R.id.group_list_title)).getText().toString());
        // Only Bob and Cat are friends, so both are offered, and only Bob is picked.
        Intent result = addMembers(group, "Bob,Cat", "Bob");

        KiiObject stored = me.all("myFriendGroup").get(0);
        // The picker's result carries the URI of the group object now stored.
        assertEquals(stored.toUri().toString(), result.getStringExtra("INTENT_NEW_GROUP_URI"));
        assertEquals("Family", stored.getString("groupName"));
        assertEquals("[" + member(bob) + "]", stored.getString("groupMembers"));
        assertTrue(hasPhoto(stored));
        // A local copy of the photo is kept in the files directory under the login and group name.
        assertTrue(new File(group.get().getFilesDir(), me.login + "_Family_groupProfile.jpg").exists());
        final RecyclerView members = (RecyclerView) group.get().findViewById(R.id.group_list_recyclerView);
        Backends.waitFor(() -> texts(members, R.id.group_list_name).equals(Arrays.asList("Bob")));
        group.pause().stop().destroy();
        friends.pause().stop().destroy();
    }

    @Test
    public void removesAndAddsMembersAndChangesThePhotoOfAGroup() throws Exception {
        final CloudUser me = CloudUser.here("Amy");
        final CloudUser bob = CloudUser.elsewhere("Bob");
        CloudUser cat = CloudUser.elsewhere("Cat");
        final CloudUser dan = CloudUser.elsewhere("Dan");
        me.befriend(bob);
        me.befriend(cat);
        me.befriend(dan);
        String members = "[" + member(bob) + "," + member(cat) + "]";
        final KiiObject stored = me.save("myFriendGroup", "groupName", "Family", "groupMembers", members);
        // as FriendListActivity opens a group row, with members listed before Cat was added: the
        // screen shows the stored ones once its load is done
        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", me.login)
                .putExtra("INTENT_GROUP_NAME", "Family").putExtra("INTENT_GROUP_MEMBERS", "[" + member(bob) + "]")
                .putExtra("INTENT_KII_OBJECT_GROUP_URI", stored.toUri().toString());
        // The intent lists only Bob while the stored group also has Cat; the list must show the
        // stored members once loaded.
        ActivityController<GroupListActivity> group = Robolectric.buildActivity(GroupListActivity.class, intent).setup();
        final RecyclerView list = (RecyclerView) group.get().findViewById(R.id.group_list_recyclerView);
        Backends.waitFor(() -> texts(list, R.id.group_list_name).equals(Arrays.asList("Bob", "Cat")));

        group.get().findViewById(R.id.group_list_editButton).performClick();
        Backends.waitFor(() -> true);
        // In edit mode, deleting Cat rewrites the stored members to Bob alone.
        row(list, R.id.group_list_name, "Cat").findViewById(R.id.group_list_delete_button).performClick();
        Backends.waitFor(() -> me.all("myFriendGroup").get(0).getString("groupMembers").equals("[" + member(bob) + "]"));

        // Bob is already a member, so only Cat and Dan are offered; picking Dan appends him after
        // Bob.
        addMembers(group, "Cat,Dan", "Dan");
        assertEquals("[" + member(bob) + "," + member(dan) + "]", me.all("myFriendGroup").get(0).getString("groupMembers"));
        Backends.waitFor(() -> texts(list, R.id.group_list_name).equals(Arrays.asList("Bob", "Dan")));

        // Tapping the group image runs the same photo flow; the new photo must be uploaded to the
        // same stored object and also saved locally.
        group.get().findViewById(R.id.group_list_roundedImageView).performClick();
        pickPhoto(group.get());
        Backends.waitFor(() -> hasPhoto(stored));
        assertTrue(new File(group.get().getFilesDir(), me.login + "_Family_groupProfile.jpg").exists());
        group.pause().stop().destroy();
    }
}
