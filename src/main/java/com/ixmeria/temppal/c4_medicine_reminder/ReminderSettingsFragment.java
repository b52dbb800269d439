/*
 * Shows and edits one user's medication-reminder settings on a preference screen, saving every
 * change on the user record that RealmDataStore looks up by the login name in the fragment
 * arguments. onResume reloads that user in refreshSummaries, which also fills the cached list of
 * four dosage-time entries. The time-picker listeners overwrite that list by slot index and so
 * depend on a resume having run first. Picking a dose time saves it and schedules a broadcast
 * alarm for that slot that repeats daily. The medicine name is chosen in another activity and
 * comes back through onActivityResult.
 */
package com.ixmeria.temppal.c4_medicine_reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b5_note.AddMedicineActivity;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.view.DaysNumberPickerPreference;
import com.ixmeria.temppal.view.RemindTimePickerPreference;
import com.ixmeria.temppal.view.RemindTimesNumberPickerPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

public class ReminderSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Holds the four time pickers in slot order, so index 0 to 3 here matches the slot index used
     * in dosageTimes and scheduleAlarm.
     */
    private List<Preference> timePreferences = new ArrayList<>();
    private RealmKiiUser currentUser;
    private String loginName;
    /**
     * Each entry is itself a bracketed, quoted time such as ["08:00"], and the whole list is
     * stored on the user as a JSON array of those strings.
     */
    private List<String> dosageTimes = new ArrayList<>();

    /**
     * Set by the Dagger members injector during the inject call in onCreate, before onResume reads
     * the reader user id from it.
     */
    AppPreferences sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getAppComponent().inject(this);
        addPreferencesFromResource(R.xml.remind_preferences);

        loginName = getArguments().getString("INTENT_USER_LOGIN_NAME_KEY");

        timePreferences.clear();
        timePreferences.add(findPreference("key_time_first_picker"));
        timePreferences.add(findPreference("key_time_second_picker"));
        timePreferences.add(findPreference("key_time_third_picker"));
        timePreferences.add(findPreference("key_time_fourth_picker"));

        //終了期限
        final DaysNumberPickerPreference daysPicker = (DaysNumberPickerPreference)findPreference("key_repeat_day_number_picker");
        daysPicker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The picker value is zero-based, so a choice at index 2 is stored as 3 repeat
                // days.
                currentUser.setRepeatDays((int) newValue + 1);
                RealmDataStore.INSTANCE.saveUser(currentUser);
                return true;
            }
        });
        daysPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The labels are loaded when the preference is clicked, just before its picker
                // opens.
                final String[] days = getResources().getStringArray(R.array.remind_day_number_picker_value);
                daysPicker.setDisplayedValues(days);
                return true;
            }
        });

        //一日の回数
        final RemindTimesNumberPickerPreference timesPicker = (RemindTimesNumberPickerPreference)findPreference("key_daily_dosage_number_picker");
        timesPicker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Zero-based as well: picker index 0 means one dose a day, and refreshSummaries
                // enables that many time pickers.
                currentUser.setDailyDosage((int) newValue + 1);
                RealmDataStore.INSTANCE.saveUser(currentUser);
                return true;
            }
        });
        timesPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final String[] times = getResources().getStringArray(R.array.remind_times_number_picker_value);
                timesPicker.setDisplayedValues(times);
                return true;
            }
        });

        ((RemindTimePickerPreference)findPreference("key_time_first_picker")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // set needs index 0 to exist already, which the four entries filled in
                // refreshSummaries ensure; the time is padded first, so 8:5 is stored as
                // ["08:05"].
                dosageTimes.set(0, "[\"" + formatTime(newValue.toString()) + "\"]");
                currentUser.setDosageTimesListSerialized(new Gson().toJson(dosageTimes));
                RealmDataStore.INSTANCE.saveUser(currentUser);
                // The request code depends on the user and slot, so this replaces any alarm set
                // earlier for this slot.
                scheduleAlarm(0, formatTime(newValue.toString()));
                return true;
            }
        });
        ((RemindTimePickerPreference)findPreference("key_time_second_picker")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same steps as slot 0, for the second dose time.
                dosageTimes.set(1, "[\"" + formatTime(newValue.toString()) + "\"]");
                currentUser.setDosageTimesListSerialized(new Gson().toJson(dosageTimes));
                RealmDataStore.INSTANCE.saveUser(currentUser);
                scheduleAlarm(1, formatTime(newValue.toString()));
                return true;
            }
        });
        ((RemindTimePickerPreference)findPreference("key_time_third_picker")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                dosageTimes.set(2, "[\"" + formatTime(newValue.toString()) + "\"]");
                currentUser.setDosageTimesListSerialized(new Gson().toJson(dosageTimes));
                RealmDataStore.INSTANCE.saveUser(currentUser);
                scheduleAlarm(2, formatTime(newValue.toString()));
                return true;
            }
        });
        ((RemindTimePickerPreference)findPreference("key_time_fourth_picker")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                dosageTimes.set(3, "[\"" + formatTime(newValue.toString()) + "\"]");
                currentUser.setDosageTimesListSerialized(new Gson().toJson(dosageTimes));
                RealmDataStore.INSTANCE.saveUser(currentUser);
                scheduleAlarm(3, formatTime(newValue.toString()));
                return true;
            }
        });

        //add_medicine
        findPreference("key_medicine_name").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", loginName);
                intent.setClass(getActivity(), AddMedicineActivity.class);
                startActivityForResult(intent, 0);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume adds one login-status subscription, and they all stay in the composite until
        // onDestroy.
        subscriptions.add(CacheHelper.INSTANCE.checkLoginStatus(getActivity(), loginName, sessionManager.getReaderUserId()));

        // Listening only while resumed, and paired with the unregister in onPause, so changes made
        // while paused are picked up by the refresh below.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        refreshSummaries();
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing ends every subscription that onResume added and leaves the composite
        // unable to take new ones.
        subscriptions.unsubscribe();

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);

        // Only the reminder switch copies a value onto the user; every other key just saves the
        // user unchanged and refreshes the screen.
        switch (key) {
            case "key_medication_reminder":
                currentUser.setMedicationReminderEnable(((SwitchPreference)preference).isChecked());
                break;
        }

        //save to DB
        RealmDataStore.INSTANCE.saveUser(currentUser);

        //update summaries
        refreshSummaries();
    }

    private void refreshSummaries() {
        // Reloads the user on every refresh, so the listeners always work on the latest stored
        // record.
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(loginName);

        //updated enableness/disableness
        ((SwitchPreference)findPreference("key_medication_reminder")).setChecked(currentUser.isMedicationReminderEnable());
        findPreference("key_medicine_name").setSummary(currentUser.getMedicineName());
        // When the reminder is off, these pickers and the medicine name are greyed out.
        findPreference("key_repeat_day_number_picker").setEnabled(currentUser.isMedicationReminderEnable());
        findPreference("key_daily_dosage_number_picker").setEnabled(currentUser.isMedicationReminderEnable());
        findPreference("key_medicine_name").setEnabled(currentUser.isMedicationReminderEnable());

        //update summaries
        //repeat days
        findPreference("key_repeat_day_number_picker").setSummary(currentUser.getRepeatDays() + this.getString(R.string.REMIND_PREFS_UPDATE_PREF_DAYS));

        //daily dosage
        findPreference("key_daily_dosage_number_picker").setSummary(currentUser.getDailyDosage() + this.getString(R.string.REMIND_PREFS_UPDATE_PREF_TIMES));

        //update summaries for all timePreferences
        //First disable all
        for (int i = 0; i < timePreferences.size(); i++) {
            timePreferences.get(i).setEnabled(false);
        }

        //Then enable the actual ones
        if(currentUser.isMedicationReminderEnable())
            for (int i = 0; i < currentUser.getDailyDosage(); i++)
                timePreferences.get(i).setEnabled(true);

        //save the dosage strings to cache for later use
        if(currentUser.getDosageTimesListSerialized().equals("[\"00:00\"]")) {
            dosageTimes.clear();
            dosageTimes.add("[\"00:00\"]");
            dosageTimes.add("[\"00:00\"]");
            dosageTimes.add("[\"00:00\"]");
            dosageTimes.add("[\"00:00\"]");
        } else {
            dosageTimes.clear();
            // Otherwise the stored JSON array is parsed back into the per-slot strings that the
            // time listeners wrote.
            dosageTimes = parseDosageTimes(currentUser.getDosageTimesListSerialized());
        }

        // Reads four entries, one for each time picker, so the list must hold at least four.
        for (int i = 0; i < timePreferences.size(); i++) {
            timePreferences.get(i).setSummary(extractTime(dosageTimes.get(i)));
        }
    }

    /**
     * Gson needs a TypeToken to turn the JSON array into a List of String; it does not check how
     * many entries the array has.
     */
    private List<String> parseDosageTimes(String dosageTimesSerialized) {
        Gson gson = new Gson();
        List<String> target;
        Type collectionType = new TypeToken<List<String>>(){}.getType();
        target = gson.fromJson(dosageTimesSerialized, collectionType);

        return target;
    }

    /**
     * Cuts off the bracket and the quote at each end: in ["16:00"], '[' is at index 0 and ']' at
     * index 8, so substring(2, 7) returns 16:00.
     */
    private String extractTime(String remindTimesString) {
        //res: [\"16:00\"]
        return(remindTimesString.substring(remindTimesString.indexOf("[") + 2, remindTimesString.indexOf("]") - 1));
    }

    /**
     * Pads the hour and the minute to two digits each, so 9:5 becomes 09:05 and 16:30 is
     * unchanged.
     */
    private String formatTime(String time) {
        String result;
        int hour, minute;
        hour = Integer.parseInt(time.split(":")[0]);
        minute = Integer.parseInt(time.split(":")[1]);
        result = hour < 10 ? "0" + hour : "" + hour;
        result += ":";
        result += minute < 10 ? "0" + minute : "" + minute;
        return result;
    }

    /**
     * Builds today's date with the given hour and minute and checks whether that moment is still
     * ahead of the current time.
     */
    private boolean isTimeInFuture(String time) {
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.set(alarmCal.get(Calendar.YEAR), alarmCal.get(Calendar.MONTH),
                alarmCal.get(Calendar.DAY_OF_MONTH),
                Integer.parseInt(time.split(":")[0]),
                Integer.parseInt(time.split(":")[1]));
        long alarmTimeInMillis = alarmCal.getTimeInMillis();
        long nowInMillis = System.currentTimeMillis();
        return nowInMillis < alarmTimeInMillis;
    }

    private void scheduleAlarm(final int slot, final String time) {
        // The request code is derived from the user and slot, so a new time for the same slot
        // reuses the PendingIntent and replaces the earlier alarm.
        int requestCode = (loginName + ":" + slot).hashCode();
        Calendar alarmCal = Calendar.getInstance();
        // A time still ahead today fires today; otherwise the day is moved forward by one.
        // Calendar rolls this over into the next month, so at 20:00 a time of 08:00 first fires at
        // 08:00 the next day.
        if(isTimeInFuture(time)) {
            alarmCal.set(alarmCal.get(Calendar.YEAR), alarmCal.get(Calendar.MONTH),
                    alarmCal.get(Calendar.DAY_OF_MONTH),
                    Integer.parseInt(time.split(":")[0]),
                    Integer.parseInt(time.split(":")[1]));
        }
        else {
            alarmCal.set(alarmCal.get(Calendar.YEAR), alarmCal.get(Calendar.MONTH),
                    alarmCal.get(Calendar.DAY_OF_MONTH) + 1,
                    Integer.parseInt(time.split(":")[0]),
                    Integer.parseInt(time.split(":")[1]));
        }

        currentUser.setRingStartDate(org.joda.time.DateTime.now().toDate());

        Intent notificationIntent = new Intent();
        notificationIntent.putExtra("userName", loginName);
        notificationIntent.putExtra("requestCode", requestCode);
        notificationIntent.putExtra("INTENT_MEDICINE_NAME", currentUser.getMedicineName());
        notificationIntent.setClass(getActivity().getApplicationContext(), AlarmReceiver.class);
        // FLAG_UPDATE_CURRENT keeps the same PendingIntent for the same request code but replaces
        // its extras with the current user name and medicine name.
        PendingIntent broadcast = PendingIntent.getBroadcast(getActivity().getApplicationContext(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager)(getActivity().getSystemService(Context.ALARM_SERVICE));
        // The first alarm fires at the computed time and then repeats once every day, waking the
        // device.
        if(manager != null)
            manager.setRepeating(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, broadcast);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)  {

            // Only request code 0, the medicine picker, is handled, and only when it returned
            // RESULT_OK.
            if(requestCode == 0) {
                String medicineName = data.getStringExtra("INTENT_MEDICINE_NAME");

                currentUser.setMedicineName(medicineName);
                //save to DB
                RealmDataStore.INSTANCE.saveUser(currentUser);

                //update summaries
                refreshSummaries();
            }
        }
    }
}
