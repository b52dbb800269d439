/*
 * Tests the portrait reader account screen for one user: readings are saved to the local store
 * first, then the activity is opened with the login name in its intent, and the test reads back
 * texts, chart data and dialogs. The static helpers that create users and readings and open the
 * screen are reused by the landscape test. chart() measures, lays out and draws the chart at a
 * fixed size so its touch targets have bounds, and tap() sends a down and an up at the centre of a
 * named rectangle. The @After hook closes whatever screen a test opened.
 */
package com.ixmeria.temppal.b1_reader_account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.PreferenceRows;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardDriver;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.thermometer.Thermometer;
import com.ixmeria.temppal.view.chart.RecordingCanvas;
import com.ixmeria.temppal.view.chart.reader_account.ReaderAccountLineChart;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

/**
 * One user's screen in portrait, with readings saved as BleManager saves them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderAccountActivityTest {
    /**
     * Midnight at the start of the day the class loads; readings are placed by offsets from it,
     * e.g. plusMinutes(2) reads back as 00:02:00.
     */
    public static final DateTime TODAY = DateTime.now().withTimeAtStartOfDay();
    /**
     * Tests that open a screen store it here so close() tears it down even when an assertion
     * fails.
     */
    private ActivityController<ReaderAccountActivity> screen;

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @After
    public void close() {
        // Null when the test opened no screen.
        if (screen != null) screen.pause().stop().destroy();
    }

    /**
     * Every user gets the display name "Anna" whatever the login name, which is what the toolbar
     * title checks expect.
     */
    public static RealmKiiUser user(String loginName) {
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName(loginName);
        user.setDisplayName("Anna");
        RealmDataStore.INSTANCE.saveUser(user);
        return user;
    }

    /**
     * Stores one reading with a random id, a session start at midnight of the reading's own day,
     * the given time and a temperature in Celsius.
     */
    public static RealmTemperatureData reading(String user, DateTime time, double temp) {
        RealmTemperatureData data = new RealmTemperatureData();
        data.setId(UUID.randomUUID().toString());
        data.setSessionStartTime(time.withTimeAtStartOfDay().toDate());
        data.setRecordTime(time.toDate());
        data.setTempInCentigrade(temp);
        data.setUserLoginName(user);
        RealmDataStore.INSTANCE.saveTemperatureData(data);
        return data;
    }

    public static ActivityController<ReaderAccountActivity> open(String loginName) {
        // The screen finds its user through this extra key.
        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", loginName);
        return Robolectric.buildActivity(ReaderAccountActivity.class, intent).setup();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper after the click runs any posted updates before the views are read.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int points(Activity activity) {
        ReaderAccountLineChart chart = chart(activity);
        // Zero when the chart has no data set, as on an empty day; otherwise the entry count of
        // the first set.
        return chart.getData().getDataSets().isEmpty() ? 0 : chart.getData().getDataSetByIndex(0).getEntryCount();
    }

    /** The chart laid out at 1000 x 800 and drawn, so its marker and alert icons have places. */
    public static ReaderAccountLineChart chart(Activity activity) {
        // The fixed 1000 by 800 size gives the chart real bounds, and the draw pass on a recording
        // canvas places the marker and alert rectangles that tap() reads.
        ReaderAccountLineChart chart = (ReaderAccountLineChart) activity.findViewById(R.id.chart);
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1000, 800);
        chart.draw(new RecordingCanvas());
        return chart;
    }

    /** Taps the middle of the chart's rectangle with that name (markerBounds, redAlertBounds). */
    public static void tap(ReaderAccountLineChart chart, String bounds) {
        // Reads the private Rect field by name; call chart() first so the rectangle has been
        // placed.
        Rect rect = ReflectionHelpers.getField(chart, bounds);
        // after the double-tap timeout, so each tap counts on its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Down and up share the down time t, with the up 20 ms later, so the pair counts as a
        // short tap at the rectangle's centre.
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void todaysReadingsShowInTheChartAndReadout() {
        // The readings one and two minutes after midnight count; the one a minute before midnight
        // falls on yesterday and bob's belongs to another user, so the chart shows two points.
        user("anna");
        reading("anna", TODAY.plusMinutes(1), 36.5);
        reading("anna", TODAY.plusMinutes(2), 37.25);
        reading("anna", TODAY.minusMinutes(1), 39.0);
        reading("bob", TODAY.plusMinutes(3), 38.0);
        screen = open("anna");
        Activity activity = screen.get();

        assertEquals("Anna", text(activity, R.id.toolbar_title));
        assertEquals(TODAY.toString("yyyy-MM-dd"), text(activity, R.id.date_text_view));
        assertEquals(2, points(activity));
        // The readout shows the latest reading with two decimals.
        assertEquals("37.25", text(activity, R.id.current_temperature));
        assertEquals("°C", text(activity, R.id.current_temp_sign));
        // The time readout is the latest reading's hours, minutes and seconds, followed by a
        // space.
        assertEquals("00:02:00 ", text(activity, R.id.temp_time_textView));
        // Minimum and maximum of the day's two readings, 36.50 and 37.25.
        assertEquals("36.50 / 37.25", text(activity, R.id.temp_min_max_value_textView));
        // No thermometer is paired in this test.
        assertEquals("Disconnected", text(activity, R.id.toolbar_connection_status_textView));
    }

    @Test
    public void liveReadingsFromTheThermometerReachTheReadout() throws Exception {
        user("anna-live");
        // Reads the application's private bleManager field so a thermometer can be paired to this
        // user before the screen opens.
        BleManager ble = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "bleManager");
        Thermometer thermometer = PreferenceRows.pair(ble, "AA:BB:CC:DD:21:01", "anna-live");
        screen = open("anna-live");
        final Activity activity = screen.get();
        // With a paired thermometer the toolbar says Connected instead of Disconnected.
        assertEquals("Connected", text(activity, R.id.toolbar_connection_status_textView));

        DashboardDriver.waitForSamples(thermometer);
        // Sends a 38.4 °C reading; the wait passes once the readout starts with "38.4", however
        // many decimals follow.
        DashboardDriver.notify(thermometer, 38.4, 10);
        Backends.waitFor(() -> text(activity, R.id.current_temperature).startsWith("38.4"));
    }

    @Test
    public void anEmptyDayShowsZeros() {
        user("anna");
        screen = open("anna");
        Activity activity = screen.get();

        assertEquals(0, points(activity));
        // With no readings every readout falls back to zeros, and the time shows only 00:00,
        // without the seconds shown when there is data.
        assertEquals("00.00", text(activity, R.id.current_temperature));
        assertEquals("00:00", text(activity, R.id.temp_time_textView));
        assertEquals("00.00 / 00.00", text(activity, R.id.temp_min_max_value_textView));
    }

    @Test
    public void browsesDaysScalesAndStats() {
        user("anna");
        DateTime yesterday = TODAY.minusDays(1);
        reading("anna", yesterday.withHourOfDay(10), 35.5);
        reading("anna", yesterday.withHourOfDay(10).plusMinutes(5), 36.0);
        reading("anna", TODAY.plusMinutes(1), 37.0);
        screen = open("anna");
        Activity activity = screen.get();

        // Steps back to yesterday, which holds two readings five minutes apart at ten o'clock.
        click(activity, R.id.date_left_button);
        assertEquals(yesterday.toString("yyyy-MM-dd"), text(activity, R.id.date_text_view));
        assertEquals(2, points(activity));
        assertEquals("35.50 / 36.00", text(activity, R.id.temp_min_max_value_textView));
        // Tapping the min/max panel switches it to the average: (35.5 + 36.0) / 2 = 35.75.
        click(activity, R.id.temp_min_max_layout);
        assertEquals("Average", text(activity, R.id.temp_min_max_title_textView));
        assertEquals("35.75", text(activity, R.id.temp_min_max_value_textView));

        // Two steps forward from yesterday still land on today, so stepping forward stops at
        // today.
        click(activity, R.id.date_right_button);
        click(activity, R.id.date_right_button);
        assertEquals(TODAY.toString("yyyy-MM-dd"), text(activity, R.id.date_text_view));
        assertEquals(1, points(activity));

        click(activity, R.id.date_select_button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Joda months run from 1 to 12 while the picker takes 0 to 11, hence the minus one.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthOfYear() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(yesterday.toString("yyyy-MM-dd"), text(activity, R.id.date_text_view));
        assertEquals(2, points(activity));

        // two hours a step: the reading five minutes after the first is left out
        click(activity, R.id.scale_minus_button);
        assertEquals("2 h", text(activity, R.id.scale_mode_text_view));
        assertEquals(1, points(activity));

        // The resolution button sets the left axis to a fixed range of 32 to 42, checked on a
        // freshly drawn chart.
        click(activity, R.id.reader_account_resolution_imagebtn);
        assertEquals(32f, chart(activity).getAxisLeft().getAxisMinimum(), 0f);
        assertEquals(42f, chart(activity).getAxisLeft().getAxisMaximum(), 0f);
    }

    @Test
    public void theRedAlertIconOnTheChartSetsTheHighAlert() {
        // The user is saved again with the alert on at 38.0, so the screen reads these settings
        // when it opens.
        RealmKiiUser user = user("anna");
        user.setHighTempAlertEnable(true);
        user.setHighTempInCentigrade(38.0);
        RealmDataStore.INSTANCE.saveUser(user);
        reading("anna", TODAY.plusMinutes(1), 36.5);
        screen = open("anna");

        // Tapping the red alert icon opens the temperature picker dialog.
        tap(chart(screen.get()), "redAlertBounds");
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.temp_number_picker);
        // The picker starts at the stored threshold of 38.0.
        assertEquals("38.0", picker.getDisplayedValues()[picker.getValue()]);
        // Picking index 13 has to be saved as 38.5, both on the user and as the chart's first
        // limit line.
        picker.setValue(13);
        dialog.findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(38.5, RealmDataStore.INSTANCE.getUserByLoginName("anna").getHighTempInCentigrade(), 0);
        assertEquals(38.5f, chart(screen.get()).getAxisLeft().getLimitLines().get(0).getLimit(), 0f);
    }
}
