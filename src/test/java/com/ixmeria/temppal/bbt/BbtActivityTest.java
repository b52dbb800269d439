/*
 * Checks the 91-day BBT chart for a user whose BBT time is 06:00:00. Each day's value is the
 * highest reading within an hour either side of that time, stored as a non-editable BBT record
 * tied to that reading. A day with no reading in that window gets an editable placeholder of 0,
 * which can be typed through digit pickers. A tap on the left axis switches the unit to °F and
 * saves it for the user. The selected day's notes are listed, and adding one opens the note editor
 * for the peak reading. Each test uses a new random login, so records left in the shared store by
 * other tests never mix in.
 */
package com.ixmeria.temppal.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b5_note.EditNoteActivity;
import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences.TemperatureUnit;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.view.chart.bbt.BbtLineChart;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.UUID;

/**
 * The 91-day BBT chart built from the readings in the hour around each day's BBT time, a
 * value typed for a day without one, the °C/°F switch on the left axis, and a day's notes.
 */
@RunWith(RobolectricTestRunner.class)
public class BbtActivityTest {
    /**
     * Set at the start of each test to "bbt-" plus a random UUID. The reading and open helpers
     * store data under it.
     */
    private String login;

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Today at the given hour and minute, with seconds and milliseconds set to zero.
     */
    private DateTime todayAt(int hour, int minute) {
        return new DateTime().withTime(hour, minute, 0, 0);
    }

    /**
     * Saves a reading for the current login with a random id and returns it, so tests can compare
     * its id and record time.
     */
    private RealmTemperatureData reading(DateTime time, double celsius) {
        RealmTemperatureData data = new RealmTemperatureData();
        data.setId(UUID.randomUUID().toString());
        data.setUserLoginName(login);
        data.setRecordTime(time.toDate());
        data.setTempInCentigrade(celsius);
        RealmDataStore.INSTANCE.saveTemperatureData(data);
        return data;
    }

    /**
     * Saves the user with BBT time 06:00:00 before starting the screen. The screen finds the user
     * by login, so readings must already be saved when this is called.
     */
    private ActivityController<BbtActivity> open() {
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName(login);
        user.setDisplayName("Amy");
        user.setBbtTime("06:00:00");
        RealmDataStore.INSTANCE.saveUser(user);
        return Robolectric.buildActivity(BbtActivity.class,
                new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", login)).setup();
    }

    private String shownTemp(BbtActivity activity) {
        return ((TextView) activity.findViewById(R.id.bbt_temp_textview)).getText().toString();
    }

    @Test
    public void chartTakesEachDaysPeakNearBbtTimeAndLetsAnEmptyDayBeTypedUnitSwitchedAndNotesShown() {
        login = "bbt-" + UUID.randomUUID();
        // 05:20, 06:10 and 06:55 all lie within an hour of 06:00. Their highest value, 36.55, is
        // the one the chart must take.
        reading(todayAt(5, 20), 36.40);
        RealmTemperatureData peak = reading(todayAt(6, 10), 36.55);
        reading(todayAt(6, 55), 36.45);
        reading(todayAt(7, 30), 37.50); // outside the hour around 06:00
        RealmNoteData note = new RealmNoteData();
        // The note shares the peak reading's record time, which is how it appears under today's
        // point.
        note.setRecordTime(peak.getRecordTime());
        note.setNoteContent("headache");
        note.setNoteIcon("note");
        RealmDataStore.INSTANCE.saveNote(note);

        ActivityController<BbtActivity> controller = open();
        BbtActivity activity = controller.get();
        BbtLineChart chart = activity.findViewById(R.id.bbt_chart);
        String today = new DateTime().toString("yyyy-MM-dd"), yesterday = new DateTime().minusDays(1).toString("yyyy-MM-dd");

        // today is the last of 91 points and is selected: the peak of the readings within the hour
        assertEquals(91, chart.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals("36.55 °C", shownTemp(activity));
        assertEquals(today, ((TextView) activity.findViewById(R.id.bbt_date_textview)).getText().toString());
        // BBT records are keyed by login, day and BBT time. Today's record points to the peak
        // reading and is not editable.
        RealmBbtData stored = RealmDataStore.INSTANCE.getBbtDataById(login, today, "06:00:00");
        assertEquals(peak.getId(), stored.getTemperatureDataUuid());
        assertFalse(stored.isEditable());

        // the day's note is listed; adding one opens the note screen for that reading
        View notes = activity.findViewById(R.id.bbt_edit_note_view);
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertEquals(1, ((RecyclerView) notes.findViewById(R.id.bbt_note_recycle_view)).getAdapter().getItemCount());
        notes.findViewById(R.id.bbt_add_note_button).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), edit.getComponent().getClassName());
        // The note editor is opened for the peak reading's record time, not for the BBT time
        // itself.
        assertEquals(peak.getRecordTime(), edit.getSerializableExtra("INTENT_ENTRY_DATE"));

        // a value from readings cannot be typed over
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.bbt_temp_textview).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());

        // yesterday had no reading: typed as 36.82 with the digit pickers
        chart.highlightValue(89, 0, true);
        assertEquals("00.00 °C", shownTemp(activity));
        assertEquals(View.GONE, notes.getVisibility());
        activity.findViewById(R.id.bbt_temp_textview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.temp_number_picker_second)).setValue(2);
        ((NumberPicker) dialog.findViewById(R.id.temp_number_picker_third)).setValue(9);
        ((NumberPicker) dialog.findViewById(R.id.temp_number_picker_fourth)).setValue(3);
        dialog.findViewById(R.id.done_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("36.82 °C", shownTemp(activity));
        assertEquals(36.82, RealmDataStore.INSTANCE.getBbtDataById(login, yesterday, "06:00:00").getTempInCentigrade(), 1e-9);

        // a tap on the left axis strip switches to °F and saves it for the user
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1000, 800);
        chart.draw(new Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 400, 0));
        assertEquals(TemperatureUnit.Fahrenheit, RealmDataStore.INSTANCE.getUserByLoginName(login).getUserPreferDegree());
        // Worked number: 38 °C times 1.8 plus 32 gives 100.4 °F as the new axis maximum.
        assertEquals(100.4f, chart.getAxisLeft().getAxisMaximum(), 0.001f);

        // coming back reloads the chart: the typed value stays, now in °F
        controller.pause().resume();
        chart.highlightValue(89, 0, true);
        // The typed value stays after reload and is shown in °F: 36.82 times 1.8 plus 32 is
        // 98.276, shown as "98.28 °F".
        assertEquals("98.28 °F", shownTemp(activity));
        controller.pause().stop().destroy();
    }

    @Test
    public void aDayWithoutReadingsInTheHourAroundBbtTimeGetsAnEditableZeroPlaceholder() {
        login = "bbt-" + UUID.randomUUID();
        // 04:59 and 07:01 are each one minute outside the hour on either side of 06:00, so neither
        // reading counts for today.
        reading(todayAt(4, 59), 36.9);
        reading(todayAt(7, 1), 36.9);

        ActivityController<BbtActivity> controller = open();

        assertEquals("00.00 °C", shownTemp(controller.get()));
        RealmBbtData placeholder = RealmDataStore.INSTANCE.getBbtDataById(login, new DateTime().toString("yyyy-MM-dd"), "06:00:00");
        // The placeholder holds 0 °C, stays editable and points to no reading.
        assertEquals(0.0, placeholder.getTempInCentigrade(), 0);
        assertTrue(placeholder.isEditable());
        assertNull(placeholder.getTemperatureDataUuid());
        controller.pause().stop().destroy();
    }
}
