/*
 * Drives the sign-up screen end to end under a simulated Android runtime, with the backends
 * started once for the class. Shared helpers fill the five form fields, tap the sign-up button and
 * wait for the toast it leads to, and answer camera, gallery or crop requests by writing a JPEG
 * and returning its URI as the activity result. The helpers are static and not private, so the
 * selection test reuses them. The gallery test walks through pick, crop, fill and submit, then
 * logs in as the new user to check the stored profile and the uploaded photo. The other tests
 * check the order of the form's own checks and a login name that is already taken.
 */
package com.ixmeria.temppal.a2_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.query.Query2;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.service.KiiRepository;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Signing up with the form and a photo from the gallery, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    /**
     * Runs once before any test in the class, so every test talks to the same running backends.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Sets all five fields in one call; an empty string clears a field, which the validation test
     * relies on when it reuses one form for several cases.
     */
    static void fill(SignUpActivity form, String id, String password, String confirm, String displayName, String email) {
        ((EditText) form.findViewById(R.id.sign_up_id_editText)).setText(id);
        ((EditText) form.findViewById(R.id.sign_up_password_editText)).setText(password);
        ((EditText) form.findViewById(R.id.sign_up_confirm_password_editText)).setText(confirm);
        ((EditText) form.findViewById(R.id.sign_up_display_name_editText)).setText(displayName);
        ((EditText) form.findViewById(R.id.sign_up_email_editText)).setText(email);
    }

    /** Taps sign up and returns the toast it leads to. */
    static String signUp(SignUpActivity form) throws Exception {
        // Clearing earlier toasts lets the wait below see only the toast this tap causes, not one
        // left over from an earlier call on the same form.
        ShadowToast.reset();
        // the button takes one tap a second
        Thread.sleep(1000);
        form.findViewById(R.id.sign_up_button).performClick();
        // Polls until a toast appears, because the result of a sign-up that reaches the cloud
        // arrives asynchronously.
        Backends.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers a camera, gallery or crop request with a JPEG of the given size, written where the intent asks. */
    public static void answer(Activity activity, ShadowActivity.IntentForResult request, File file, int width, int height) throws Exception {
        // Writes a blank RGB image of the requested size so the app has a real JPEG to read, e.g.
        // 64 by 48 for the gallery pick and 32 by 32 for the crop.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // MediaStore.Images.Media.getBitmap reads the file as a bitmap of this size
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(file), width, height);
        // Answers the exact intent the activity started, with RESULT_OK and the file URI as data,
        // so the activity's result handler gets the request it is waiting on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * With the permissions granted, taps the profile photo and picks the camera; the camera app
     * gets the file as a content URI, as Android 7 and later require.
     */
    public static ShadowActivity.IntentForResult openCamera(Activity screen) {
        // Granting camera and storage permissions first lets the click below open the chooser
        // dialog directly.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.sign_up_profile_imageView).performClick();
        // The chooser's first button leads to the camera; the gallery test presses the second.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_first_selection_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output extra has to be a content URI; output() and file() later map it back to a
        // file in the external cache.
        assertEquals("content", ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        return camera;
    }

    /** FileProvider keeps the roots it found first, but each test has an external cache of its own. */
    public static void forgetFileProviderRoots() {
        // Empties FileProvider's static root cache by reflection so the next URI lookup reads the
        // roots again; call it before building an activity that shares files, as the selection
        // test does.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The file the app asks for. */
    public static File output(ShadowActivity.IntentForResult request) {
        // Resolves the EXTRA_OUTPUT URI the app put on the request, so answer() writes its JPEG
        // where the app will read it.
        return file((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** The file behind a URI; the app's FileProvider serves the external cache as content://…/cache/. */
    public static File file(Uri uri) {
        // A content URI keeps only its last path segment, joined to the external cache directory,
        // e.g. a URI ending in /cache/x.jpg maps to x.jpg in that directory; this holds only for
        // files directly in the cache root.
        if ("content".equals(uri.getScheme())) {
            return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), uri.getLastPathSegment());
        }
        return new File(uri.getPath());
    }

    @Test
    public void signUpWithTheFormAndAGalleryPhoto() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are clicked.
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity form = controller.get();
        form.findViewById(R.id.sign_up_profile_imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_second_selection_button).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The picked image goes in the app's private cache; the app answers the pick by starting
        // the crop request fetched next.
        answer(form, gallery, new File(form.getCacheDir(), "picked.jpg"), 64, 48);
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop writes to the output the app asked for, and its 32-pixel width is what the
        // upload check looks for later.
        answer(form, crop, output(crop), 32, 32);

        // A random suffix keeps each run's login name unused, e.g. "new" plus the first eight
        // characters of a UUID.
        String id = "new" + UUID.randomUUID().toString().substring(0, 8);
        // The id is typed upper-case with two trailing spaces, yet the login below uses the plain
        // lower-case id, so the form is expected to trim and lower-case it before signing up.
        fill(form, id.toUpperCase() + "  ", "pass1", "pass1", "Amy", id + "@example.com");
        assertEquals(form.getString(R.string.TOAST_SIGN_UP_SUCCESS), signUp(form));
        // A successful sign-up closes the form.
        assertTrue(form.isFinishing());

        User user = User.logIn(id, "pass1");
        assertEquals("Amy", user.getDisplayName());
        assertEquals(id + "@example.com", user.getEmail());
        // the photo uploaded is the cropped one
        assertEquals(32, ImageIO.read(profilePhoto(user, form.getCacheDir())).getWidth());
        // Besides the upload, the form keeps a local copy of the photo in the files directory,
        // named after the login id.
        assertTrue(new File(form.getFilesDir(), id + "_profile.jpg").exists());
        // Tearing the activity down keeps it from running on into the next test.
        controller.pause().stop().destroy();
    }

    /** Downloads the body of the user's "myProfile" object. */
    static File profilePhoto(User user, File dir) throws Exception {
        // Queries the user's "myProfile" bucket with an empty query and blocks for the single
        // result; get(0) assumes at least one object is there.
        List<KiiObject> profile = KiiRepository.INSTANCE.queryUserObjects(user, "myProfile", new Query2()).toBlocking().single().getObjects();
        // Checks the first object's profile field before its body is downloaded into dir as
        // body.jpg, which overwrites any earlier download there.
        assertEquals("MyImage", profile.get(0).getString("profile"));
        File body = new File(dir, "body.jpg");
        profile.get(0).downloadBody(body);
        return body;
    }

    @Test
    public void formIsCheckedBeforeAnyCloudCall() throws Exception {
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity form = controller.get();
        // The id, display name and e-mail are empty here too, yet the mismatch is what is
        // reported, so it is checked before them; each later case breaks one more rule in the
        // order the form checks them.
        fill(form, "", "pass1", "pass2", "", "");
        assertEquals(form.getString(R.string.TOAST_PASSWORD_NOT_MATCH), signUp(form));
        fill(form, "bad id", "pass1", "pass1", "Amy", "amy@example.com");
        assertEquals(form.getString(R.string.TOAST_ID_MUST_USE_ALPHANUMERIC), signUp(form));
        // A two-character id fails the length check, while the three-character "abc" below passes
        // it.
        fill(form, "ab", "pass1", "pass1", "Amy", "amy@example.com");
        assertEquals(form.getString(R.string.TOAST_ID_LENGTH_MUST_BE), signUp(form));
        // A three-character password fails its length check, while the five-character "pass1"
        // passes.
        fill(form, "abc", "abc", "abc", "Amy", "amy@example.com");
        assertEquals(form.getString(R.string.TOAST_PASSWORD_LENGTH_MUST_BE), signUp(form));
        fill(form, "abc", "pass1", "pass1", "", "amy@example.com");
        assertEquals(form.getString(R.string.TOAST_PLEASE_ENTER_DISPLAY_NAME), signUp(form));
        fill(form, "abc", "pass1", "pass1", "Amy", "amy at example");
        assertEquals(form.getString(R.string.TOAST_EMAIL_FORMAT_ERROR), signUp(form));
        // None of the failed checks closes the form.
        assertFalse(form.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void takenLoginNameShowsTheCloudsMessage() throws Exception {
        // Registers a user through the login test's helper and returns its login name, so this
        // sign-up uses a name that is taken.
        String taken = LoginActivityTest.register("secret1");
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity form = controller.get();
        // A different e-mail leaves the login name as the only clash.
        fill(form, taken, "pass1", "pass1", "Amy", "other-" + taken + "@example.com");
        // The toast shows the cloud's error text as is, not a string resource.
        assertEquals("A user with this loginName already exists", signUp(form));
        assertFalse(form.isFinishing());
        controller.pause().stop().destroy();
    }
}
