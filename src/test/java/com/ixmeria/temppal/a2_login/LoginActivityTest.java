/*
 * Robolectric tests that log a monitored user in on this reader and then check the local Realm
 * copy and the cloud state. The static helpers share one sequence: reader runs the launcher,
 * register creates a cloud user, openLogin starts the login screen from the dashboard,
 * typeAndLogin fills and submits the form, and backToDashboard hands the result back. The tests
 * cover a password login, a refused duplicate, a wrong password, Facebook login with and without a
 * birthday, taking over an account held by another reader, and password reset mails.
 */
package com.ixmeria.temppal.a2_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.brivelor.cloud.core.AppConfig;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.UserFields;
import com.brivelor.cloud.core.callback.CallbackAdapter;
import com.brivelor.cloud.social.SocialLogin;
import com.facebook.FacebookSdk;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a0_not_in_doc.SplashActivity;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.model.SignUpUserInfo;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * Logging a monitored user in on this reader from the dashboard's add button, against the
 * cloud and Facebook stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * JUnit runs this once before any test here; every test also calls reader first, so each one
     * has a reader account.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /** Runs the launcher, which creates this reader's cloud account. */
    static AppPreferences reader() throws Exception {
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The launcher creates the reader account asynchronously, so the preferences are read only
        // after it has finished.
        Backends.waitFor(() -> splash.get().isFinishing());
        splash.destroy();
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /** Registers a monitored user on the cloud; returns its login name. */
    static String register(String password) {
        SignUpUserInfo info = new SignUpUserInfo();
        // The name is "user" plus the first eight characters of a random UUID, so each call gets a
        // new name; the email is derived from it.
        info.setUserId("user" + UUID.randomUUID().toString().substring(0, 8));
        info.setPassword(password);
        info.setEmail(info.getUserId() + "@example.com");
        // toBlocking().single() blocks until registration returns its one result, so the name
        // exists in the cloud on return.
        return KiiRepository.INSTANCE.registerUser(info).toBlocking().single().getUserId();
    }

    /** Taps the dashboard's add button and opens the login screen it asks for. */
    static ActivityController<LoginActivity> openLogin(ActivityController<ReaderAccountDashboardActivity> dashboard) {
        dashboard.get().findViewById(R.id.add_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(dashboard.get()).getNextStartedActivityForResult();
        // The dashboard is expected to start the login screen with request code 1000;
        // backToDashboard later delivers the result against the same intent.
        assertEquals(1000, started.requestCode);
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started.intent).setup();
    }

    /**
     * Sets both fields and then taps login, without waiting; each caller waits for the outcome it
     * expects.
     */
    static void typeAndLogin(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.login_account_editText)).setText(name);
        ((EditText) login.findViewById(R.id.login_password_editText)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Hands the login screen's result back to the dashboard, which comes to the front again. */
    static void backToDashboard(ActivityController<ReaderAccountDashboardActivity> dashboard, ActivityController<LoginActivity> login) {
        // Only the result code is passed back, with no result intent.
        shadowOf(dashboard.get()).receiveResult(login.getIntent(), shadowOf(login.get()).getResultCode(), null);
        login.pause().stop().destroy();
        // Android delivers onActivityResult before onResume, so resuming after the result follows
        // the order the dashboard sees on a device.
        dashboard.resume();
    }

    static int cards(ReaderAccountDashboardActivity dashboard) {
        // Counting adapter items rather than child views works without a layout pass.
        return ((RecyclerView) dashboard.findViewById(R.id.list_view)).getAdapter().getItemCount();
    }

    /**
     * Returns the first group whose name is the user's username plus "_TempPalGroup", or null if
     * the user belongs to none.
     */
    private static KiiGroup readerGroup(User user) throws Exception {
        for (KiiGroup group : user.memberOfGroups()) {
            if (group.getGroupName().equals(user.getUsername() + "_TempPalGroup")) return group;
        }
        return null;
    }

    @Test
    public void logInWithNameAndPasswordAddsTheUserToThisReader() throws Exception {
        AppPreferences prefs = reader();
        ActivityController<ReaderAccountDashboardActivity> dashboard = Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup();
        String name = register("secret1");
        final ActivityController<LoginActivity> login = openLogin(dashboard);
        // The name is typed in uppercase, yet the user is found below under the registered name,
        // so login accepts a name that differs only in case.
        typeAndLogin(login.get(), name.toUpperCase(), "secret1");
        Backends.waitFor(() -> login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        backToDashboard(dashboard, login);

        assertEquals(1, cards(dashboard.get()));
        RealmKiiUser local = RealmDataStore.INSTANCE.getUserByLoginName(name);
        User user = User.loginWithToken(local.getAccessToken());
        // The cloud user's readerUserId field must equal this reader's id.
        assertEquals(prefs.getReaderUserId(), user.getString("readerUserId"));
        assertTrue(KiiRepository.INSTANCE.fetchLoginStatus(user).toBlocking().single());
        KiiGroup group = readerGroup(user);
        // The group found by name must be the one whose id the local copy stores, and the reader
        // must be a member of it.
        assertEquals(local.getGroupId(), group.getID());
        assertTrue(group.fetchMembers().contains(User.withId(prefs.getReaderUserId())));
        // the reader hears the user's contact_ topic
        Backends.cloud.takeMessages(prefs.getReaderUserId());
        KiiRepository.INSTANCE.sendTopicMessage(user, "contact_" + name, "hello").toBlocking().single();
        assertEquals(1, Backends.cloud.takeMessages(prefs.getReaderUserId()).size());

        // the same user again is refused before any cloud call
        ActivityController<LoginActivity> again = openLogin(dashboard);
        typeAndLogin(again.get(), name, "secret1");
        // The toast is read with no wait, which works only because this refusal happens during the
        // tap itself.
        assertEquals(again.get().getString(R.string.LOGIN_ALREADY_IN_DASHBOARD), ShadowToast.getTextOfLatestToast());
        again.pause().stop().destroy();
        dashboard.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordShowsTheCloudsMessage() throws Exception {
        reader();
        String name = register("secret1");
        final ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The screen is built without the dashboard because this test looks only at the login
        // screen.
        typeAndLogin(login.get(), name, "wrong");
        Backends.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the cloud's error text; the screen stays open and nothing is stored in
        // Realm.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("wrong password"));
        assertFalse(login.get().isFinishing());
        assertNull(RealmDataStore.INSTANCE.getUserByLoginName(name));
        login.pause().stop().destroy();
    }

    @Test
    public void facebookLogInAddsTheLinkedUser() throws Exception {
        reader();
        String name = register("secret1");
        User user = User.logIn(name, "secret1");
        UserFields fields = new UserFields();
        fields.set("birthday", "1990-05-03");
        // A birthday is set before linking; the next test shows that a Facebook account without
        // one is refused.
        user.update(null, fields);
        linkFacebook("fb-" + name);
        // The token here matches the one linked just above, which is what ties the Facebook
        // sign-in to this cloud user.
        FacebookSdk.setAccount("fb-" + name, "fbid-" + name, name + "@example.com");

        ActivityController<ReaderAccountDashboardActivity> dashboard = Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup();
        final ActivityController<LoginActivity> login = openLogin(dashboard);
        login.get().findViewById(R.id.fb_login_button).performClick();
        Backends.waitFor(() -> login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        backToDashboard(dashboard, login);

        assertEquals(1, cards(dashboard.get()));
        // The cloud birthday is copied into the local Realm copy.
        assertEquals("1990-05-03", RealmDataStore.INSTANCE.getUserByLoginName(name).getBirthday());
        dashboard.pause().stop().destroy();
    }

    @Test
    public void facebookAccountWithoutBirthdayIsDeleted() throws Exception {
        reader();
        // A fresh random token that was never linked to a cloud user.
        FacebookSdk.setAccount("fb-new-" + UUID.randomUUID(), "fbid-new", "new@example.com");
        final ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.fb_login_button).performClick();
        final String notExisted = login.get().getString(R.string.ACCOUNT_NOT_EXISTED);
        Backends.waitFor(() -> notExisted.equals(ShadowToast.getTextOfLatestToast()));

        // the placeholder account the Facebook sign-in made is gone with its token
        User placeholder = User.getCurrentUser();
        // The current user after the attempt is the account the sign-in created; loginWithToken
        // throwing shows its token no longer works.
        boolean gone = false;
        try {
            User.loginWithToken(placeholder.getAccessToken());
        } catch (Exception expected) {
            gone = true;
        }
        assertTrue(gone);
        // A refused Facebook login leaves nothing stored in Realm.
        assertTrue(RealmDataStore.INSTANCE.getAllUsers().isEmpty());
        login.pause().stop().destroy();
    }

    @Test
    public void takeOverAnAccountLoggedInOnAnotherReader() throws Exception {
        AppPreferences prefs = reader();
        CloudUser other = CloudUser.elsewhere("Amy");
        ActivityController<ReaderAccountDashboardActivity> dashboard = Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup();
        final ActivityController<LoginActivity> login = openLogin(dashboard);
        typeAndLogin(login.get(), other.login, CloudUser.PASSWORD);
        // The expected question is the login name, a space, then the message, for example
        // "user1234abcd " followed by the string resource.
        final String question = other.login + " " + login.get().getString(R.string.LOGIN_ALREADY_LOGIN_MESSAGE);
        // An earlier dialog may still be the latest one, so the wait also compares its message;
        // String.valueOf turns a null message into "null" instead of throwing.
        Backends.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && question.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backends.waitFor(() -> login.get().isFinishing());
        backToDashboard(dashboard, login);

        assertEquals(1, cards(dashboard.get()));
        User user = User.loginWithToken(RealmDataStore.INSTANCE.getUserByLoginName(other.login).getAccessToken());
        assertEquals(prefs.getReaderUserId(), user.getString("readerUserId"));
        // After the takeover, this reader is in the user's group and the other reader is not.
        assertTrue(readerGroup(user).fetchMembers().contains(User.withId(prefs.getReaderUserId())));
        assertFalse(readerGroup(user).fetchMembers().contains(other.reader));
        dashboard.pause().stop().destroy();
    }

    @Test
    public void requestPasswordResetMail() throws Exception {
        reader();
        String name = register("secret1");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The count before the first request is the index the new mail will take in resetMails.
        int mails = Backends.cloud.resetMails().size();

        resetPassword(login.get(), name + "@example.com");
        assertEquals(login.get().getString(R.string.LOGIN_RESET_PASSWORD_CHECK_MAIL), ShadowToast.getTextOfLatestToast());
        assertEquals(name + "@example.com", Backends.cloud.resetMails().get(mails));

        // An empty address gets the wrong-address toast.
        resetPassword(login.get(), "");
        assertEquals(login.get().getString(R.string.LOGIN_RESET_PASSWORD_WRONG), ShadowToast.getTextOfLatestToast());
        resetPassword(login.get(), "not-an-address");
        // Three requests but only one new mail, so the empty and malformed addresses sent nothing.
        assertEquals(mails + 1, Backends.cloud.resetMails().size());
        login.pause().stop().destroy();
    }

    /**
     * Opens the reset dialog, enters the address, confirms it, and waits for the resulting toast.
     */
    private static void resetPassword(LoginActivity login, String email) throws Exception {
        // Clearing toasts lets the final wait see only the toast from this request.
        ShadowToast.reset();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // the text takes one tap a second
        Thread.sleep(1000);
        login.findViewById(R.id.forget_password_textview).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog shows that the tap was not ignored; an ignored tap would leave the
        // previous dialog as the latest one.
        assertNotSame(before, dialog);
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backends.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** Links a Facebook token to the current cloud user, as sign-up does. */
    static void linkFacebook(String token) {
        Bundle options = new Bundle();
        options.putParcelable("provider", SocialLogin.SocialProvider.FACEBOOK);
        options.putString("accessToken", token);
        // The callback adapter overrides nothing, so this method reports no outcome to its caller.
        AppConfig.socialConnect(SocialLogin.SocialProvider.SOCIALNETWORK_CONNECTOR).link(null, options, new CallbackAdapter() {
        });
    }
}
