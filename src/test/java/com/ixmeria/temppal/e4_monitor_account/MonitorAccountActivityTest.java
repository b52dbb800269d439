/*
 * Checks the screen that shows one monitored friend's readings. The screen is reached through the
 * cloud monitor's row, so it opens with the intent that screen starts. Tests cover paging the
 * day's chart by dragging, asking the friend for an upload, live mode on a 30-second timer and the
 * history list. dragUntil drives the chart with real touch events. Because Robolectric does not
 * draw frames, it draws the chart once itself and then runs the main looper past the chart's snap
 * delay.
 */
package com.ixmeria.temppal.e4_monitor_account;

import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.row;
import static com.ixmeria.temppal.e1_friendl_list.FriendListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivity;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivityTest;
import com.ixmeria.temppal.view.chart.RecordingCanvas;
import com.ixmeria.temppal.view.chart.reader_account.ReaderAccountLineChart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** One monitored friend's chart of the day and history list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MonitorAccountActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    private static String minute(int i) {
        // Turns a minute index after 08:00 into an HHmmss string: i = 75 gives hour 8 + 1 = 9 and
        // minute 15, so "091500"; i = 100 gives "094000".
        return String.format(Locale.US, "%02d%02d00", 8 + i / 60, i % 60);
    }

    /** The friend's row in the cloud monitor opens their account screen. */
    static ActivityController<MonitorAccountActivity> openFromCloudMonitor(CloudUser me, CloudUser friend) throws Exception {
        // Opens the cloud monitor and waits for its single row. It clicks the friend's profile
        // image and captures the intent that screen starts. It then closes the monitor and builds
        // the account screen from that intent, so the extras are the ones the monitor passes.
        Backends.phoneWithATone();
        ActivityController<CloudMonitorActivity> monitor = CloudMonitorActivityTest.open(me);
        final RecyclerView list = (RecyclerView) monitor.get().findViewById(R.id.cloud_recycler_view);
        Backends.waitFor(() -> texts(list, R.id.item_cloud_user_account).size() == 1);
        row(list, R.id.item_cloud_user_account, friend.displayName).findViewById(R.id.item_cloud_user_profile_imageView).performClick();
        Intent next = shadowOf(monitor.get()).getNextStartedActivity();
        monitor.pause().stop().destroy();
        return Robolectric.buildActivity(MonitorAccountActivity.class, next).setup();
    }

    private static int charted(ActivityController<MonitorAccountActivity> screen) {
        // Counts the entries in the chart's data, meaning the readings it holds now.
        return ((ReaderAccountLineChart) screen.get().findViewById(R.id.chart)).getData().getEntryCount();
    }

    /** Drags the chart by 80 % of its width, right (1) or left (-1), until it charts that many readings. */
    private static void dragUntil(ActivityController<MonitorAccountActivity> screen, int direction, int entries) throws Exception {
        View chart = screen.get().findViewById(R.id.chart);
        // Drags again until the count matches, and fails with the current count once 30 drags have
        // not reached it.
        for (int drags = 0; charted(screen) != entries; drags++) {
            assertTrue("still " + charted(screen) + " readings after " + drags + " drags", drags < 30);
            // Five moves of 16 % of the width add up to 80 %. The finger starts 2.5 steps before
            // the centre, so on a 1000 px chart the step is 160 and the finger goes from x 100 to
            // 900, or the reverse for direction -1.
            float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f, step = direction * chart.getWidth() * 0.16f;
            long now = SystemClock.uptimeMillis();
            for (int i = 0; i <= 6; i++) {
                // Index 0 is the down and 6 the up, 1 to 5 are moves. Min(i, 5) lifts the finger
                // where the last move ended, and events are 20 ms apart.
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                chart.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, action, x - 2.5f * step + Math.min(i, 5) * step, y, 0));
            }
            // Robolectric draws no frames; a frame after the moves tells the chart what it shows
            chart.draw(new RecordingCanvas());
            // the chart snaps 300 ms after the finger lifts, then the screen loads the next page
            Thread.sleep(500);
            // Moves the looper's clock one second on, past the 300 ms snap, so the snap and any
            // page load it starts run. The short sleep and idle then run work posted back
            // afterwards.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsTheFriendsDayPagesOlderAndNewerAndAsksForAnUpload() throws Exception {
        CloudUser me = CloudUser.here("Amy");
        CloudUser bob = CloudMonitorActivityTest.monitoredFriend(me, "Bob");
        // Stores 101 readings, one a minute from 08:00 to 09:40, rising from 36.00 to 37.00 by
        // 0.01.
        for (int i = 0; i <= 100; i++) {
            bob.upload(minute(i), 36.0 + i / 100.0, "true");
        }
        final ActivityController<MonitorAccountActivity> screen = openFromCloudMonitor(me, bob);
        // Only 100 of the 101 readings are expected on the chart after the first load.
        Backends.waitFor(() -> charted(screen) == 100);
        assertEquals("Bob", text(screen, R.id.monitor_account_toolbar_title));
        assertEquals(screen.get().getString(R.string.MONITOR_ACCOUNT_CONNECTED), text(screen, R.id.monitor_account_toolbar_connection_status_textView));
        // The location line ends with the latest reading's time, minute(100), which is "094000".
        assertEquals("Taipei " + minute(100), text(screen, R.id.monitor_account_location_text));

        // a finger drags the chart past its first reading, then past its last
        dragUntil(screen, 1, 1);
        dragUntil(screen, -1, 100);

        screen.get().findViewById(R.id.monitor_account_cloud_refresh_button).performClick();
        final List<JsonObject> pushes = new ArrayList<>();
        // addAll returns true once any push has been taken for Bob's reader, which ends the wait
        // and keeps the messages.
        Backends.waitFor(() -> pushes.addAll(Backends.cloud.takeMessages(bob.reader.getID())));
        JsonObject data = pushes.get(0).getAsJsonObject("message").getAsJsonObject("data");
        // The push asks Bob's device to force an upload, with Bob as the target and me as the
        // source.
        assertEquals("forceUpload", data.get("action").getAsString());
        assertEquals(bob.login, data.get("target").getAsString());
        assertEquals(me.login, data.get("source").getAsString());
        screen.pause().stop().destroy();
    }

    @Test
    public void liveModeChartsTheFriendsNewReadingsEvery30Seconds() throws Exception {
        CloudUser me = CloudUser.here("Amy");
        CloudUser bob = CloudMonitorActivityTest.monitoredFriend(me, "Bob");
        bob.upload("080000", 36.5, "true");
        // The screen's computation-scheduler timers run on this TestScheduler, so 30 seconds pass
        // only when the test advances it. The finally block resets the hooks so later tests get
        // real schedulers.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        try {
            final ActivityController<MonitorAccountActivity> screen = openFromCloudMonitor(me, bob);
            Backends.waitFor(() -> charted(screen) == 1);
            bob.upload("080100", 36.7, "true");
            // Advancing 30 s fires one live poll, which should pick up the 08:01 reading stored
            // just before.
            clock.advanceTimeBy(30, TimeUnit.SECONDS);
            Backends.waitFor(() -> charted(screen) == 2);
            screen.pause().stop().destroy();
        } finally {
            RxJavaHooks.reset();
        }
    }

    @Test
    public void listsTheFriendsConnectedReadingsOfTheDayNewestFirst() throws Exception {
        CloudUser me = CloudUser.here("Amy");
        CloudUser bob = CloudMonitorActivityTest.monitoredFriend(me, "Bob");
        bob.upload("080000", 36.5, "true");
        bob.upload("081000", 37.2, "true");
        // A reading uploaded with "false" and 0 is not charted, so two entries are expected, and
        // it is left out of the history too.
        bob.upload("082000", 0, "false");
        final ActivityController<MonitorAccountActivity> account = openFromCloudMonitor(me, bob);
        Backends.waitFor(() -> charted(account) == 2);
        account.get().findViewById(R.id.monitor_account_data_log_button).performClick();
        Intent next = shadowOf(account.get()).getNextStartedActivity();
        ActivityController<MonitorAccountHistoryDataActivity> history = Robolectric.buildActivity(MonitorAccountHistoryDataActivity.class, next).setup();

        final RecyclerView list = (RecyclerView) history.get().findViewById(R.id.history_data_recyclerview);
        // History lists the day's connected readings newest first, with times as HH:mm:ss and
        // temperatures to one decimal.
        Backends.waitFor(() -> texts(list, R.id.time_textView).equals(Arrays.asList("08:10:00", "08:00:00")));
        assertEquals(Arrays.asList("37.2", "36.5"), texts(list, R.id.temperature_textView));
        history.pause().stop().destroy();
        account.pause().stop().destroy();
    }

    /**
     * Package-visible so other tests in this package can read a TextView's text by ID.
     */
    static String text(ActivityController<?> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }
}
