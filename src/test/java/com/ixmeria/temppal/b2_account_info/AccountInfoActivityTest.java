/*
 * Drives the account-info screen under Robolectric against backends started once for the class.
 * The profile test fills in name, phone, gender and a gallery photo, saves, then checks the cloud
 * user, the local store and the uploaded photo object. The camera test checks that a photo reaches
 * the crop step as a content URI with read permission. The password test checks that the change is
 * refused with a wrong old password and accepted with the right one, and a last test checks the ID
 * row dialog. Each test opens the screen through open, which records the controller that close
 * tears down afterwards.
 */
package com.ixmeria.temppal.b2_account_info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.core.User;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a2_login.SignUpActivityTest;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The profile screen of a user logged in on the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {
    /**
     * Controller of the screen the current test opened. It is set only by open and is read by
     * close after every test, so each test here calls open before it ends.
     */
    private ActivityController<AccountInfoActivity> screen;

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @After
    public void close() {
        // Runs the rest of the lifecycle after each test, so the screen is gone before the next
        // test opens a new one.
        screen.pause().stop().destroy();
    }

    /**
     * The login name goes under the extra key the activity reads to find its user. setup takes the
     * activity through create, start and resume, so the form is already filled when this returns.
     */
    private AccountInfoActivity open(CloudUser me) {
        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", me.login);
        screen = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup();
        return screen.get();
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    @Test
    public void profileIsSavedOnTheCloudAndLocallyWithThePhoto() throws Exception {
        CloudUser me = CloudUser.here("Anna");
        AccountInfoActivity activity = open(me);
        View form = activity.getWindow().getDecorView();
        // Before any edit, the name field is already filled from the user's stored display name.
        assertEquals("Anna", ((TextView) activity.findViewById(R.id.account_info_name_editText)).getText().toString());

        type(form, R.id.account_info_name_editText, "Anna Lee");
        type(form, R.id.account_info_phone_editText, "0912345678");
        activity.findViewById(R.id.account_info_gender).findViewById(R.id.account_info_button).performClick();
        // Picks item 1 of the gender list. The checks at the end expect it saved as "Female" both
        // on the cloud and locally.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        activity.findViewById(R.id.sign_up_profile_imageView).performClick();
        // The second button of the photo dialog leads to the gallery, which the ACTION_PICK check
        // below confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_second_selection_button).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A real 60 by 60 JPEG is written to the cache, so the activity gets decodable image data
        // when the pick result hands it this file's URI.
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        activity.findViewById(R.id.account_save_button).performClick();
        // Saving completes asynchronously, and the activity finishes itself once it is done, so
        // the checks wait for that rather than for a fixed time.
        Backends.waitFor(activity::isFinishing);

        // The user is read back from the cloud with the local user's access token. This proves the
        // new display name, phone and gender field reached the server and not only the local
        // store.
        User cloud = KiiRepository.INSTANCE.fetchUser(me.local.getAccessToken()).toBlocking().single();
        assertEquals("Anna Lee", cloud.getDisplayName());
        assertEquals("0912345678", cloud.getPhone());
        assertEquals("Female", cloud.getString("gender"));
        RealmKiiUser local = RealmDataStore.INSTANCE.getUserByLoginName(me.login);
        assertEquals("Anna Lee", local.getDisplayName());
        assertEquals("0912345678", local.getPhoneNumber());
        assertEquals("Female", local.getGender());
        // The body of the first "myProfile" object is downloaded to the cache. It must match, byte
        // for byte, the file the activity wrote under its files dir as login plus "_profile.jpg".
        KiiObject profile = me.all("myProfile").get(0);
        File body = new File(activity.getCacheDir(), "body.jpg");
        profile.downloadBody(body);
        assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), me.login + "_profile.jpg").toPath()),
                Files.readAllBytes(body.toPath()));
    }

    @Test
    public void aCameraPhotoReachesTheCameraAndTheCropAsContentUris() throws Exception {
        SignUpActivityTest.forgetFileProviderRoots();
        AccountInfoActivity activity = open(CloudUser.here("Anna"));
        // Uses the sign-up test helpers to open the camera from this screen and answer it at the
        // output the camera intent names, with size arguments 60 and 40.
        ShadowActivity.IntentForResult camera = SignUpActivityTest.openCamera(activity);
        SignUpActivityTest.answer(activity, camera, SignUpActivityTest.output(camera), 60, 40);

        // The crop request started after the camera result must carry a content URI and a read
        // grant, so the crop app can open the picture.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("content", crop.getData().getScheme());
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldPassword() throws Exception {
        CloudUser me = CloudUser.here("Anna");
        AccountInfoActivity activity = open(me);
        activity.findViewById(R.id.account_info_password_editText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View fields = dialog.getWindow().getDecorView();

        type(fields, R.id.dialog_old_password_editText, "wrong1");
        type(fields, R.id.dialog_new_password_editText, "newpass1");
        type(fields, R.id.dialog_verify_password_editText, "newpass1");
        dialog.findViewById(R.id.password_dialog_confirm_button).performClick();
        String refused = activity.getString(R.string.ACCOUNT_INFO_CHANGE_FAIL);
        // With a wrong old password, the test waits for the failure toast and then checks that the
        // dialog is still open, so the fields can be corrected in place.
        Backends.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        // Only the old password is corrected here; the new and verify fields still hold "newpass1"
        // from the first attempt.
        type(fields, R.id.dialog_old_password_editText, CloudUser.PASSWORD);
        dialog.findViewById(R.id.password_dialog_confirm_button).performClick();
        Backends.waitFor(() -> !dialog.isShowing());
        assertEquals(activity.getString(R.string.ACCOUNT_INFO_CHANGE_SUCCESS), ShadowToast.getTextOfLatestToast());
        // A fresh login with the new password proves the change was made on the cloud.
        assertEquals(me.login, User.logIn(me.login, "newpass1").getUsername());
    }

    @Test
    public void theIdRowShowsTheLoginName() {
        CloudUser me = CloudUser.here("Anna");
        AccountInfoActivity activity = open(me);
        // Tapping the ID row opens a dialog whose content text must be the login name.
        activity.findViewById(R.id.account_info_id_textview).performClick();

        TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_note_content);
        assertEquals(me.login, shown.getText().toString());
    }
}
