/*
 * Drives each push kind through the app's GCM listener. A CloudUser on another device sends,
 * Push.registerAtStart runs the splash screen and registration to get this phone's token,
 * Push.send posts to the receiver's contact topic, and Push.deliver hands the cloud's kept
 * messages for that token to the listener. In each test the sender is made first, then
 * registration runs, then the local user is made. Any screen under test is set up before the push
 * so that it is there to react. Each test tears down the activities it built.
 */
package com.ixmeria.temppal.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivity;
import com.ixmeria.temppal.model.MonitorKiiUser;
import com.ixmeria.temppal.model.TempPalData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A message another user sends to a topic this phone's reader is on reaches the app through
 * GCM: "forceUpload" to the dashboard (BUS 2001), "reloadMonitorData" to the monitor screen (BUS
 * 2002), "disconnectAlert" as a dialog (a notification with no screen in front), and any other message as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    /**
     * Starts the shared backends once for the class; every CloudUser, Push and Backends.cloud call
     * in the tests goes to them.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /** The extras the app's screens send with an action (after any given first). */
    private static String[] kvs(TempPalData data, String... first) {
        // The given keys come first so a caller can put an extra such as alertBody ahead; every
        // pair after is a key and then its value, as Push.send takes them. For example, kvs(d,
        // "alertBody", "x") gives alertBody, x, TempPalData, d.toString(), action, target and
        // source, each followed by its value.
        List<String> kvs = new ArrayList<>(Arrays.asList(first));
        kvs.addAll(Arrays.asList("TempPalData", data.toString(), "action", data.getAction(),
                "target", data.getTarget(), "source", data.getSource()));
        return kvs.toArray(new String[0]);
    }

    @Test
    public void forceUploadMakesTheDashboardAskTheMonitorToReload() throws Exception {
        CloudUser ben = CloudUser.elsewhere("Ben");
        // Registration runs the splash screen, which makes this phone's reader account; the
        // returned token is the key Push.deliver reads kept messages by.
        String token = Push.registerAtStart();
        CloudUser anna = CloudUser.here("Anna");
        ActivityController<ReaderAccountDashboardActivity> dashboard =
                Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup();

        // kvs copies the two logins into the target and source extras; the dashboard's answer is
        // looked for among the sender's messages below.
        Push.send(ben, anna, true, null, kvs(new TempPalData("forceUpload", anna.login, ben.login)));
        // Exactly one kept message must reach the listener: deliver skips any whose gcm part is
        // disabled and counts only those the listener accepts.
        assertEquals(1, Push.deliver(token));
        final List<JsonObject> toBen = new ArrayList<>();
        // The dashboard answers asynchronously, so the test polls for messages kept for the
        // sender's reader ID; addAll returns true once at least one has arrived.
        Backends.waitFor(() -> toBen.addAll(Backends.cloud.takeMessages(ben.reader.getID())));
        JsonObject data = toBen.get(0).getAsJsonObject("message").getAsJsonObject("data");
        assertEquals("reloadMonitorData", data.get("action").getAsString());
        // Tearing down the dashboard keeps it from receiving pushes sent by later tests.
        dashboard.pause().stop().destroy();
    }

    @Test
    public void reloadMonitorDataReloadsTheMonitorScreen() throws Exception {
        CloudUser anna = CloudUser.elsewhere("Anna");
        String token = Push.registerAtStart();
        CloudUser ben = CloudUser.here("Ben");
        // The monitor screen shows this upload in its location text, which the wait below expects
        // as "Taipei 080000".
        anna.upload("080000", 36.5, "true");
        // The screen takes the monitored user as MonitorKiiUser JSON, built from the cloud user's
        // JSON with its group ID added.
        MonitorKiiUser monitored = new Gson().fromJson(anna.user.toString(), MonitorKiiUser.class);
        monitored.setGroupId(anna.group.getID());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitorAccountActivity.class)
                .putExtra("INTENT_MONITOR_KIIUSER", new Gson().toJson(monitored))
                .putExtra("INTENT_USER_LOGIN_NAME_KEY", ben.login);
        ActivityController<MonitorAccountActivity> monitor = Robolectric.buildActivity(MonitorAccountActivity.class, intent).setup();
        final TextView location = (TextView) monitor.get().findViewById(R.id.monitor_account_location_text);
        // The first upload must be on screen before the second upload is made; otherwise the later
        // check could pass without any push.
        Backends.waitFor(() -> location.getText().toString().equals("Taipei 080000"));

        // The screen's own refresh comes after 30 s; this one is the push's.
        anna.upload("090000", 37.0, "true");
        // Target and source are left empty. The reload is seen only through the location text
        // changing to the second upload.
        Push.send(anna, ben, true, null, kvs(new TempPalData("reloadMonitorData", "", "")));
        assertEquals(1, Push.deliver(token));
        Backends.waitFor(() -> location.getText().toString().equals("Taipei 090000"));
        monitor.pause().stop().destroy();
    }

    @Test
    public void disconnectAlertShowsItsDialog() throws Exception {
        CloudUser anna = CloudUser.elsewhere("Anna");
        String token = Push.registerAtStart();
        CloudUser ben = CloudUser.here("Ben");
        ActivityController<ReaderAccountDashboardActivity> dashboard =
                Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup();

        // The same text is given as the push's alert body and as its alertBody extra. Both the
        // dialog message and the notification text are compared with it.
        String alert = "Connectivity Failure - " + anna.login;
        Push.send(anna, ben, true, alert, kvs(new TempPalData("disconnectAlert", "", ""), "alertBody", alert));
        assertEquals(1, Push.deliver(token));
        // Work queued on the main looper runs only when the looper is idled, so the latest dialog
        // is read after that.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(alert, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // With the dashboard destroyed, no screen of the app is in front when the second push
        // arrives.
        dashboard.pause().stop().destroy();

        // With no screen of the app in front, it comes as a notification.
        Push.send(anna, ben, true, alert, kvs(new TempPalData("disconnectAlert", "", ""), "alertBody", alert));
        assertEquals(1, Push.deliver(token));
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        // The test reads the notification posted under ID 0.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(alert, shadowOf(notification).getContentText().toString());
    }

    @Test
    public void aPushOfAnUnknownKindGivesThePlainNotificationThatOpensTheDashboard() throws Exception {
        CloudUser anna = CloudUser.elsewhere("Anna");
        String token = Push.registerAtStart();
        CloudUser ben = CloudUser.here("Ben");

        // withData false sends through sendTopicMessage, and no action extra is given, so the
        // listener falls back to the plain notification.
        Push.send(anna, ben, false, "Anna added you", "monitorUserName", anna.login, "monitorUserDisplayName", "Anna");
        assertEquals(1, Push.deliver(token));
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Anna added you", shadowOf(notification).getContentText().toString());
        // The activity the notification opens is read back from the intent saved in its
        // PendingIntent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ReaderAccountDashboardActivity.class.getName(), opens.getComponent().getClassName());
    }
}
