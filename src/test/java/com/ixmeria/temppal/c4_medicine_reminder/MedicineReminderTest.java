/*
 * Tests of the medicine reminder screen cover setup and the alarm it leaves behind. Choosing a
 * medicine, repeat days, doses and dose times stores them on the user and schedules daily
 * repeating alarms whose pending intents target AlarmReceiver. On the last day, a fired alarm
 * starts AlertDialogActivity and cancels the alarm, and accepting the dialog opens SplashActivity.
 * The Joda clock is fixed to move the reminder's start into the past, and the @After method puts
 * it back on system time.
 */
package com.ixmeria.temppal.c4_medicine_reminder;

import static com.ixmeria.temppal.PreferenceRows.find;
import static com.ixmeria.temppal.PreferenceRows.ok;
import static com.ixmeria.temppal.PreferenceRows.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a0_not_in_doc.SplashActivity;
import com.ixmeria.temppal.b5_note.AddMedicineActivity;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmMedicineList;
import com.ixmeria.temppal.service.RealmDataStore;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

/** The medicine reminder schedules daily alarms; a fired alarm shows the medicine. */
@RunWith(RobolectricTestRunner.class)
public class MedicineReminderTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Runs after every test, even a failing one, so a fixed Joda clock never carries into the next
     * test.
     */
    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static ActivityController<MedicineReminderActivity> open(RealmKiiUser user) {
        RealmDataStore.INSTANCE.saveUser(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedicineReminderActivity.class)
                .putExtra("INTENT_USER_LOGIN_NAME_KEY", user.getLoginName());
        return Robolectric.buildActivity(MedicineReminderActivity.class, intent).setup();
    }

    private static ReminderSettingsFragment fragment(ActivityController<MedicineReminderActivity> screen) {
        return (ReminderSettingsFragment) screen.get().getFragmentManager().findFragmentById(R.id.remind_frame_layout);
    }

    /**
     * Sets both fields of the dialog's TimePicker, then accepts the dialog so the time is stored.
     */
    private static void pickTime(ReminderSettingsFragment reminder, String key, int hour, int minute) {
        Dialog dialog = tap(reminder, key);
        find(dialog, TimePicker.class).setHour(hour);
        find(dialog, TimePicker.class).setMinute(minute);
        ok(dialog);
    }

    /**
     * The shadow of the application's AlarmManager lists every alarm the app has scheduled.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void reminderSchedulesADailyAlarmForEachDose() throws Exception {
        RealmMedicineList aspirin = new RealmMedicineList();
        aspirin.setMedicineName("Aspirin");
        // The medicine is saved before the screen opens, so the medicine list offers it.
        RealmDataStore.INSTANCE.saveMedicine(aspirin);
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName("remind1");
        ActivityController<MedicineReminderActivity> screen = open(user);
        ReminderSettingsFragment reminder = fragment(screen);

        tap(reminder, "key_medication_reminder");
        tap(reminder, "key_medicine_name");
        // The tap starts AddMedicineActivity for a result; the test runs that activity with the
        // same intent and hands its result back to the screen.
        ShadowActivity.IntentForResult pick = shadowOf(screen.get()).getNextStartedActivityForResult();
        ActivityController<AddMedicineActivity> medicines = Robolectric.buildActivity(AddMedicineActivity.class, pick.intent).setup();
        RecyclerView list = medicines.get().findViewById(R.id.add_medicine_recyclerView);
        // A RecyclerView has no child views until it is measured and laid out; the second child is
        // the Aspirin row, per the assertions.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).performClick();
        shadowOf(screen.get()).receiveResult(pick.intent, shadowOf(medicines.get()).getResultCode(),
                shadowOf(medicines.get()).getResultIntent());
        medicines.pause().stop().destroy();
        Dialog days = tap(reminder, "key_repeat_day_number_picker");
        // Picker value 2 is stored as 3 repeat days and value 1 as 2 daily doses, so each stored
        // count is one more than the picker value.
        find(days, NumberPicker.class).setValue(2);
        ok(days);
        Dialog doses = tap(reminder, "key_daily_dosage_number_picker");
        find(doses, NumberPicker.class).setValue(1);
        ok(doses);
        pickTime(reminder, "key_time_first_picker", 8, 0);
        pickTime(reminder, "key_time_second_picker", 20, 30);

        RealmKiiUser saved = RealmDataStore.INSTANCE.getUserByLoginName("remind1");
        assertTrue(saved.isMedicationReminderEnable());
        assertEquals("Aspirin", saved.getMedicineName());
        assertEquals(3, saved.getRepeatDays());
        assertEquals(2, saved.getDailyDosage());
        assertEquals("Aspirin", reminder.findPreference("key_medicine_name").getSummary());
        assertEquals("20:30", reminder.findPreference("key_time_second_picker").getSummary());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Two doses a day give two alarms.
        assertEquals(2, scheduled.size());
        int[][] times = {{8, 0}, {20, 30}};
        for (int i = 0; i < 2; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(i);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // Each trigger lies between one minute ago and one day ahead, so it is the next coming
            // occurrence of its time.
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 60000
                    && alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
            // The order of scheduled alarms is not assumed; each one must match either 8:00 or
            // 20:30.
            boolean found = false;
            for (int[] time : times) {
                found |= at.get(Calendar.HOUR_OF_DAY) == time[0] && at.get(Calendar.MINUTE) == time[1];
            }
            assertTrue(found);
            // The saved intent of the alarm's PendingIntent names the receiver and carries the
            // medicine name.
            Intent ring = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), ring.getComponent().getClassName());
            assertEquals("Aspirin", ring.getStringExtra("INTENT_MEDICINE_NAME"));
        }
        screen.pause().stop().destroy();
    }

    @Test
    public void onTheLastDayTheAlarmShowsTheMedicineAndIsCancelled() throws Exception {
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName("remind2");
        // open saves this user, so the reminder already has a medicine when the time is picked.
        user.setMedicationReminderEnable(true);
        user.setMedicineName("Aspirin");
        // the one-day reminder was set yesterday
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY);
        ActivityController<MedicineReminderActivity> screen = open(user);
        // Only the first dose time is set, and this schedules the one alarm that is fired below.
        pickTime(fragment(screen), "key_time_first_picker", 8, 0);
        // System time is back before firing, so the alarm is handled one day after the reminder
        // began.
        DateTimeUtils.setCurrentMillisSystem();
        screen.pause().stop().destroy();

        // Idling runs the work the fired alarm posts on the main looper before the started
        // activity is read.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<AlertDialogActivity> alert = Robolectric.buildActivity(AlertDialogActivity.class, shown).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The user has no display name, so the message is checked to start with the login name and
        // end with the medicine.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("remind2"));
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Aspirin"));
        // The last-day alarm removes itself from the schedule.
        assertEquals(0, alarms().getScheduledAlarms().size());
        ok(dialog);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(alert.get()).getNextStartedActivity().getComponent().getClassName());
        alert.pause().stop().destroy();
    }
}
