/*
 * Pairs a new local user with a simulated thermometer holding 240 stored readings and checks the
 * offline download from start to finish. The test subscribes to the event bus before anything
 * connects, sets up the dashboard and pairs through the manual pairing screen. It then drives the
 * transfer by notifying live samples until the progress dialog closes. Afterwards it reads the
 * user's readings back from Realm, separates the stored ones from the live one by temperature, and
 * checks their times, their values and the last bus event sent to the device.
 */
package com.ixmeria.temppal.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothSelectManuallyActivity;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.realm.Sort;
import rx.Subscription;
import rx.functions.Action1;

/**
 * A thermometer that stored readings while away hands them over on connection: the dashboard
 * shows its progress while the 24 blocks come in (one per live sample), then the 240 readings are
 * in Realm, 30 s apart from an hour before the device's BBT date and time, and the device is told
 * to clear them.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerOfflineDataTest {

    /**
     * Starts the shared backends once for the class.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /** A new user paired with the thermometer through the manual pairing screen. */
    public static String pairNewUser() throws Exception {
        // A random login gives each run a fresh user, so querying by login finds only this run's
        // readings.
        String login = "bbt-" + UUID.randomUUID();
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName(login);
        // The user is saved to Realm first; the pairing screen is given only the login, through
        // its intent extra.
        RealmDataStore.INSTANCE.saveUser(user);
        final ActivityController<BluetoothSelectManuallyActivity> pairing = Robolectric.buildActivity(BluetoothSelectManuallyActivity.class,
                new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", login)).setup();
        ((ListView) pairing.get().findViewById(R.id.device_list_view)).performItemClick(null, 0, 0);
        // Clicking row 0 of the device list picks the thermometer, and the screen finishes once
        // pairing is done.
        Backends.waitFor(() -> pairing.get().isFinishing());
        pairing.pause().stop().destroy();
        return login;
    }

    private static void pause(long millis) throws Exception {
        // A pause written as a wait on the clock: it returns once at least millis milliseconds
        // have passed.
        final long end = System.currentTimeMillis() + millis;
        Backends.waitFor(() -> System.currentTimeMillis() >= end);
    }

    @Test
    public void downloadsTheStoredReadingsIntoRealmWithTheDashboardsProgress() throws Exception {
        double[] stored = new double[240];
        // Stored values run from 35.00 to 37.39 (35 + 239 × 0.01), all below 38, while the live
        // temperature is 38.9. The later filter for readings under 38 therefore picks out exactly
        // the offline ones.
        for (int i = 0; i < stored.length; i++) stored[i] = 35.0 + i * 0.01;
        final Thermometer t = Thermometer.install("AA:BB:CC:DD:EE:45", "Temp Pal 45", -50);
        t.setOfflineData(stored);
        t.setTemperature(38.9);
        DateTime deviceTime = new DateTime();
        final List<TimestampedData> events = new ArrayList<>();
        // Subscribed before the dashboard and pairing so no event is missed. Only events with
        // timestamp 5002 or 5003 are kept.
        Subscription bus = RxEventBus.INSTANCE.observeType(TimestampedData.class).subscribe(new Action1<TimestampedData>() {
            @Override
            public void call(TimestampedData event) {
                if (event.getTimestamp() == 5002L || event.getTimestamp() == 5003L) events.add(event);
            }
        });
        ActivityController<ReaderAccountDashboardActivity> dashboard = Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup();

        String login = pairNewUser();
        // Pairing leaves the dashboard showing a progress dialog with the offline-reading message.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(dashboard.get().getString(R.string.BBT_OFFLINE_DATA_READING), shadowOf(progress).getMessage().toString());

        // each live sample asks for the next block once the previous one is in
        Backends.waitFor(t::notifySample);
        // At most 30 rounds of 400 ms each. The loop stops as soon as the dialog closes, and the
        // assertion after it fails if the dialog never does.
        for (int i = 0; i < 30 && progress.isShowing(); i++) {
            pause(400);
            t.notifySample();
        }
        assertFalse(progress.isShowing());

        List<RealmTemperatureData> offline = new ArrayList<>();
        // A day either side of the test's clock covers the hour before it, where the stored
        // readings start.
        for (RealmTemperatureData d : RealmDataStore.INSTANCE.queryTemperatureData(login,
                deviceTime.minusDays(1).toDate(), deviceTime.plusDays(1).toDate(), Sort.ASCENDING)) {
            if (d.getTempInCentigrade() < 38) offline.add(d);
        }
        assertEquals(240, offline.size());
        // The first stored reading falls an hour before deviceTime, within 1.5 s, because
        // deviceTime was taken from the test's clock.
        assertEquals(deviceTime.minusHours(1).getMillis(), offline.get(0).getRecordTime().getTime(), 1500);
        for (int i = 0; i < 240; i++) {
            // Reading i lies exactly i × 30 s after the first; the last one, i = 239, lies 7170 s
            // later. Values must match the stored array within 0.02.
            assertEquals(offline.get(0).getRecordTime().getTime() + i * 30000L, offline.get(i).getRecordTime().getTime());
            assertEquals(stored[i], offline.get(i).getTempInCentigrade(), 0.02);
        }
        // The last kept event must carry timestamp 5003, and the characteristic in its wrapper
        // must hold exactly the expected single byte.
        TimestampedData done = events.get(events.size() - 1);
        assertEquals(5003L, done.getTimestamp());
        assertArrayEquals(new byte[]{(byte) 0xEF}, ((BluetoothGattWrapper) done.getData()).getCharac("0000c095-0000-1000-8000-00805f9b34fb").getValue());
        // Unsubscribing keeps later tests' events out of this list.
        bus.unsubscribe();
        dashboard.pause().stop().destroy();
    }
}
