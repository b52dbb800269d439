/*
 * Checks that a user whose account is logged in on another reader is logged out on this device.
 * The test points the user's readerUserId at another reader's ID and sets the loginStatus record
 * to true. It then opens the dashboard and waits for the logged-out dialog. It checks the dialog's
 * message and that the local stored user is gone. Finally it checks that the positive button
 * restarts the dashboard with clear-top and single-top flags.
 */
package com.ixmeria.temppal.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.brivelor.cloud.core.UserFields;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A user whose account another reader took over is logged out of this one. */
@RunWith(RobolectricTestRunner.class)
public class CheckLoginStatusTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void accountTakenByAnotherReaderIsLoggedOutHere() throws Exception {
        final CloudUser amy = CloudUser.here("Amy");
        // another reader logs the account in, as LoginActivity.completeLogin does there
        UserFields fields = new UserFields();
        fields.set("readerUserId", CloudUser.elsewhere("Other").reader.getID());
        KiiRepository.INSTANCE.updateUser(amy.user, fields).toBlocking().single();
        amy.save("loginStatus", "status", "true");

        // The dashboard is started with no extras; it is expected to notice the takeover on its
        // own and show an AlertDialog.
        ActivityController<ReaderAccountDashboardActivity> dashboard = Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup();
        Backends.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ReaderAccountDashboardActivity screen = dashboard.get();
        // The message is built from three strings around Amy's login, checked for exact equality.
        assertEquals(screen.getString(R.string.COMMONHELPERMETHODMANAGER_USER) + amy.login
                        + screen.getString(R.string.COMMONHELPERMETHODMANAGER_HAVE_LOGGED_OUT)
                        + screen.getString(R.string.COMMONHELPERMETHODMANAGER_SOMEONE_LOGGED_IN_OTHER_DEVICE),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Logging out must also remove Amy's locally stored user record.
        assertNull(RealmDataStore.INSTANCE.getUserByLoginName(amy.login));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReaderAccountDashboardActivity.class.getName(), back.getComponent().getClassName());
        // The flags are compared for exact equality, so any extra flag on the intent fails the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        dashboard.pause().stop().destroy();
    }
}
