/*
 * Follows the path from the login screen's sign-up button through the selection screen to the
 * sign-up form, first by e-mail and then through Facebook, reusing SignUpActivityTest's helpers.
 * On the Facebook path the test sets the SDK's account, expects the selection screen to pass its
 * e-mail and access token on to the form, and then takes a camera photo, crops it and signs up.
 * MediaScanner, registered under the media store authority, answers provider calls made during the
 * camera step. Last, the test logs in with the same Facebook token and expects the user just
 * created.
 */
package com.ixmeria.temppal.a2_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.brivelor.cloud.core.AppConfig;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.callback.CallbackAdapter;
import com.brivelor.cloud.social.SocialLogin;
import com.facebook.FacebookSdk;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Choosing how to sign up, and signing up through Facebook (with a camera photo). */
@RunWith(RobolectricTestRunner.class)
public class SignUpSelectionActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * The device's media scanner, which a camera request with a file:// output goes through first
     * (apps targeting API < 30); it answers with the file itself, where the camera then writes.
     */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The other overrides do nothing: queries return no cursor and writes change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void signUpThroughFacebook() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.sign_up_button).performClick();
        // Keeps the intent the login screen started, so both selection screens below are built
        // from it.
        Intent choose = shadowOf(login.get()).getNextStartedActivity();
        login.pause().stop().destroy();
        // by e-mail: the empty form
        ActivityController<SignUpSelectionActivity> byMail = Robolectric.buildActivity(SignUpSelectionActivity.class, choose).setup();
        byMail.get().findViewById(R.id.sign_up_with_email_button).performClick();
        // The e-mail button starts the plain form and finishes the selection screen.
        assertEquals(SignUpActivity.class.getName(), shadowOf(byMail.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(byMail.get().isFinishing());
        byMail.pause().stop().destroy();

        // through Facebook: the form with the Facebook e-mail and token
        String token = "fb-" + UUID.randomUUID();
        // Builds a unique address from the first eleven characters of the token, i.e. "fb-" plus
        // the first eight of the UUID.
        String email = token.substring(0, 11) + "@example.com";
        // The token, id and e-mail set here are what the selection screen is expected to read back
        // from the SDK.
        FacebookSdk.setAccount(token, "fbid-" + token, email);
        final ActivityController<SignUpSelectionActivity> selection = Robolectric.buildActivity(SignUpSelectionActivity.class, choose).setup();
        selection.get().findViewById(R.id.sign_up_with_fb_button).performClick();
        // The Facebook step completes asynchronously, so the test waits for the screen to finish
        // before reading the intent it started.
        Backends.waitFor(() -> selection.get().isFinishing());
        Intent next = shadowOf(selection.get()).getNextStartedActivity();
        assertEquals(email, next.getStringExtra(Intent.EXTRA_EMAIL));
        // The token travels under the "facebook_accesstoken_string" extra for the form to use.
        assertEquals(token, next.getStringExtra("facebook_accesstoken_string"));
        selection.pause().stop().destroy();

        // Registering MediaScanner under MediaStore.AUTHORITY makes provider calls to the media
        // store during the camera step reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Needed before the form is built, since this test's external cache may differ from the
        // roots FileProvider cached earlier.
        SignUpActivityTest.forgetFileProviderRoots();
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class, next).setup();
        SignUpActivity form = controller.get();
        // The form arrives filled with the Facebook e-mail carried by the intent.
        assertEquals(email, ((EditText) form.findViewById(R.id.sign_up_email_editText)).getText().toString());
        ShadowActivity.IntentForResult camera = SignUpActivityTest.openCamera(form);
        SignUpActivityTest.answer(form, camera, SignUpActivityTest.output(camera), 64, 48);
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        // The crop request also reads its input through a content URI.
        assertEquals("content", crop.intent.getData().getScheme());
        SignUpActivityTest.answer(form, crop, SignUpActivityTest.output(crop), 32, 32);
        String id = "fb" + UUID.randomUUID().toString().substring(0, 8);
        // Fills in the same e-mail the intent carried, so the sign-up uses the Facebook address.
        SignUpActivityTest.fill(form, id, "pass1", "pass1", "Bob", email);
        assertEquals(form.getString(R.string.TOAST_SIGN_UP_SUCCESS), SignUpActivityTest.signUp(form));
        controller.pause().stop().destroy();

        // The uploaded body has to decode as an image; ImageIO.read returns null otherwise.
        assertNotNull(ImageIO.read(SignUpActivityTest.profilePhoto(User.logIn(id, "pass1"), form.getCacheDir())));
        // the Facebook account now signs in to the new user
        final User[] signedIn = new User[1];
        // The options name Facebook as the provider and carry the token the new user was signed up
        // with.
        Bundle options = new Bundle();
        options.putParcelable("provider", SocialLogin.SocialProvider.FACEBOOK);
        options.putString("accessToken", token);
        // The test takes the user passed to onError and reads it right after login returns, with
        // no wait in between.
        AppConfig.socialConnect(SocialLogin.SocialProvider.SOCIALNETWORK_CONNECTOR).login(null, options, new CallbackAdapter() {
            @Override
            public void onError(SocialLogin.SocialProvider provider, User user, Exception e) {
                signedIn[0] = user;
            }
        });
        // Logging in with the same token has to resolve to the login id just created.
        assertEquals(id, signedIn[0].getUsername());
    }
}
