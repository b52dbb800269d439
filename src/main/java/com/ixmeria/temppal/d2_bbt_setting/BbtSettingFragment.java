/*
 * Preference screen that edits a user's BBT time and, when that user's connected device supports
 * offline storage, sends settings to it over Bluetooth GATT. onCreate loads the user by the login
 * name in its arguments. onResume refreshes the summary, starts listening for preference changes
 * and writes the phone's clock to the device. A picked time is stored 60 minutes earlier and shown
 * 60 minutes later. A device write is attempted only when the voltage is above 3.841 and
 * isTimeValid accepts the time, and onDestroy posts a bus event if such a write happened.
 */
package com.ixmeria.temppal.d2_bbt_setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.CommandCodes;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.event.Utility;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.view.TimePickerPreference;

import org.joda.time.DateTime;

public class BbtSettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Reloaded from RealmDataStore by login name in onCreate and on every summary refresh; edits
     * are persisted with saveUser.
     */
    private RealmKiiUser user;

    /**
     * Package-private, not private, because the generated members injector assigns this field and
     * session directly.
     */
    BleManager deviceManager;
    AppPreferences session;
    /**
     * Becomes true once an offline time has been written to the device while this screen exists;
     * onDestroy reads it.
     */
    private boolean offlineTimeSet;
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first, because deviceManager and session are null until it runs.
        MyApp.getAppComponent().inject(this);

        String loginName = this.getArguments().getString("INTENT_USER_LOGIN_NAME_KEY");
        this.user = RealmDataStore.INSTANCE.getUserByLoginName(loginName);

        addPreferencesFromResource(R.xml.bbt_setting_preferences);
        findPreference("key_data_timing").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Calls onTimingChanged only when the picked value equals the current summary,
                // that is, when the shown time is picked again; returning true lets the preference
                // accept the value either way.
                if(preference.getSummary().equals(newValue)) {
                    onTimingChanged();
                }

                return true;
            }
        });

        getPreferenceScreen().removePreference(findPreference("period_reminder_pref_cate"));
        offlineTimeSet = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume adds another login-status subscription; they are all released together in
        // onDestroy, not in onPause.
        subscriptions.add(CacheHelper.INSTANCE.checkLoginStatus(getActivity(), user.getLoginName(), session.getReaderUserId()));
        refreshTimingSummary();
        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        syncDeviceTime();
    }


    @Override
    public void onPause() {
        SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();

        super.onPause();
        // Unregister the listener whenever a key changes
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        if(offlineTimeSet) {
            RxEventBus.INSTANCE.post(new TimestampedData(5001L, 0));
        }
        subscriptions.unsubscribe();
        super.onDestroy();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        // Looked up before the switch because the voltage check below applies to every key, not
        // just the timing one.
        BluetoothGattWrapper bluetoothGattWrapper = deviceManager.findConnectedWrapper(user.getLoginName());

        // At or below 3.841 the toast is shown and the method returns before saving, so the user
        // record keeps its old time.
        if (bluetoothGattWrapper != null && bluetoothGattWrapper.getSupportOfflineStorage() && bluetoothGattWrapper.getVoltage() <= 3.841) {
            Toast.makeText(getActivity(), getActivity().getApplicationContext().getString(R.string.BBT_OFFLINE_BATTERY_CHECK), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (key) {
            case "key_data_timing":
                String time = ((TimePickerPreference) preference).getTime();
                // Only the time of day matters: picking 07:15:00 stores 06:15:00, and 00:30:00
                // becomes 23:30:00 because only HH:mm:ss is formatted back.
                DateTime dt = DateFormatCache.INSTANCE.getFormatter("HH:mm:ss").parseDateTime(time);
                // The stored time is kept 60 minutes apart from the selected time
                String newTime = DateFormatCache.INSTANCE.format("HH:mm:ss", dt.minusMinutes(60));
                if (bluetoothGattWrapper != null && bluetoothGattWrapper.getSupportOfflineStorage()) {
                    // A rejected time returns before saveUser, leaving the stored time and the
                    // summary as they were.
                    if(!isTimeValid(time)) {
                        return;
                    }

                    // The record is updated before the device writes because writeOfflineTime
                    // reads user.getBbtTime(), so setBbtTime must come first.
                    offlineTimeSet = true;
                    user.setBbtTime(newTime);
                    this.setOfflineStorage(true);
                    this.writeOfflineTime();

                } else {
                    user.setBbtTime(newTime);
                }

        }

        // Reached for any key that passed the voltage check, including keys other than
        // key_data_timing.
        RealmDataStore.INSTANCE.saveUser(user);
        refreshTimingSummary();
    }

    private void refreshTimingSummary() {
        user = RealmDataStore.INSTANCE.getUserByLoginName(user.getLoginName());
        // Undo the 60 minute shift of the stored time for display
        DateTime dt = DateFormatCache.INSTANCE.getFormatter("HH:mm:ss").parseDateTime(user.getBbtTime());
        // A stored 06:15:00 is shown as 07:15:00, and the picker is given the same value so that
        // reopening it starts at the shown time.
        String summary = DateFormatCache.INSTANCE.format("HH:mm:ss", dt.plusMinutes(60));
        findPreference("key_data_timing").setSummary(summary);
        ((TimePickerPreference) findPreference("key_data_timing")).setTime(summary);

    }

    /**
     * Only for a connected device with offline storage: writes the current time as yyMMddHHmmss,
     * converted by Utility.convertTimeString, then reads the same characteristic back.
     */
    private void syncDeviceTime() {
        BluetoothGattWrapper bluetoothGattWrapper = deviceManager.findConnectedWrapper(user.getLoginName());
        if(bluetoothGattWrapper != null && bluetoothGattWrapper.getSupportOfflineStorage()) {
            DateTime dt = new DateTime();
            bluetoothGattWrapper.writeCharacteristic("0000c092-0000-1000-8000-00805f9b34fb", Utility.convertTimeString(DateFormatCache.INSTANCE.format("yyMMddHHmmss", dt)));
            bluetoothGattWrapper.readCharacteristic("0000c092-0000-1000-8000-00805f9b34fb");
        }

    }

    /**
     * Combines today's date with the picked time and accepts it if it has already passed or is
     * more than 150 minutes ahead. Times in between show a toast naming the earliest allowed HH:mm
     * and return false.
     */
    private boolean isTimeValid(String time) {

        DateTime now = new DateTime();
        DateTime minTime = now.plusMinutes(150);
        String prefix = DateFormatCache.INSTANCE.format("yyMMdd", now);
        DateTime selectedTime = DateFormatCache.INSTANCE.getFormatter("HH:mm:ss").parseDateTime(time);
        String suffix = DateFormatCache.INSTANCE.format("HHmmss", selectedTime);
        DateTime t = DateFormatCache.INSTANCE.getFormatter("yyMMddHHmmss").parseDateTime(prefix + suffix);

        // At 10:00, a pick of 09:00 is accepted here, 13:00 passes the next check, and 11:00 is
        // refused because it falls before 12:30.
        if(t.isBeforeNow()) {
            return true;
        }

        if(t.isAfter(minTime)) {
            return true;
        }

        Toast.makeText(getActivity(), getActivity().getApplicationContext().getString(R.string.BBT_OFFLINE_SET_TIME_AFTER,
                DateFormatCache.INSTANCE.format("HH:mm", minTime)), Toast.LENGTH_SHORT).show();

        return false;
    }

    /**
     * Writes CODE_NEG80 when enabling or CODE_0 otherwise to the device's characteristic and
     * records the same flag on the wrapper; the callers here only pass true.
     */
    private void setOfflineStorage(boolean enable) {
        BluetoothGattWrapper bluetoothGattWrapper = deviceManager.findConnectedWrapper(user.getLoginName());
        if (bluetoothGattWrapper != null && bluetoothGattWrapper.getSupportOfflineStorage()) {
            bluetoothGattWrapper.writeCharacteristic("0000c096-0000-1000-8000-00805f9b34fb", enable ? CommandCodes.CODE_NEG80 : CommandCodes.CODE_0);
            bluetoothGattWrapper.setEnableOfflineStorage(enable);
        }
    }

    /**
     * Sends the stored, shifted time rather than the shown one: picking 07:15:00 sends 061500
     * before conversion.
     */
    private void writeOfflineTime() {
        BluetoothGattWrapper bluetoothGattWrapper = deviceManager.findConnectedWrapper(user.getLoginName());
        if (bluetoothGattWrapper != null && bluetoothGattWrapper.getSupportOfflineStorage()) {
            DateTime dt = DateFormatCache.INSTANCE.getFormatter("HH:mm:ss").parseDateTime(user.getBbtTime());
            bluetoothGattWrapper.writeCharacteristic("0000c093-0000-1000-8000-00805f9b34fb", Utility.convertTimeString(DateFormatCache.INSTANCE.format("HHmmss", dt)));
        }
    }

    /**
     * Repeats the offline branch of onSharedPreferenceChanged for a re-picked time, but neither
     * saves the user nor refreshes the summary.
     */
    private void onTimingChanged() {
        BluetoothGattWrapper bluetoothGattWrapper = deviceManager.findConnectedWrapper(user.getLoginName());
        if(bluetoothGattWrapper != null && bluetoothGattWrapper.getSupportOfflineStorage()) {
            if(bluetoothGattWrapper.getVoltage() <= 3.841) {
                Toast.makeText(getActivity(), getActivity().getApplicationContext().getString(R.string.BBT_OFFLINE_BATTERY_CHECK), Toast.LENGTH_SHORT).show();
                return;
            }

            if(this.isTimeValid(((TimePickerPreference)findPreference("key_data_timing")).getTime())) {
                offlineTimeSet = true;
                this.setOfflineStorage(true);
                this.writeOfflineTime();
            }
        }

    }

}
