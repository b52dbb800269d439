/*
 * Preference screen for a user's temperature alerts that keeps its switches, two temperature
 * pickers and tone picker in step with the user record in RealmDataStore. Each onResume reloads
 * the user by the login name from the fragment arguments and fills in a default tone. It then
 * refreshes switches and summaries and starts listening for switch changes in shared preferences.
 * A switch change is copied onto the user, saved and posted on RxEventBus. Picker and tone changes
 * are written to the user and saved, and their listeners return false so the framework stores no
 * value of its own. Every listener shares the currentUser field, which is only loaded from the
 * first onResume onward.
 */
package com.ixmeria.temppal.c3_alert;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.ixmeria.temppal.view.NumberPickerPreference;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import rx.subscriptions.CompositeSubscription;

public class AlertSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Assigned by AlertSettingsFragment_MembersInjector, which is why the field is
     * package-private; it receives the tone chosen in the tone preference.
     */
    TemperatureAlertManager ringtonePlayer;

    /**
     * Also injected; supplies the reader user id for the login check in onResume.
     */
    AppPreferences sessionManager;

    /**
     * Reloaded by ensureRingtoneUri and refreshSummaries; it is null until the first onResume, so
     * every listener below relies on that having run.
     */
    private RealmKiiUser currentUser;
    private DecimalFormat temperatureFormat;

    private String userLoginName;

    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen here, before onResume reads sessionManager.
        MyApp.getAppComponent().inject(this);
        addPreferencesFromResource(R.xml.alert_preferences);

        temperatureFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
        // Locale.US with pattern 00.0 gives a dot decimal, at least two integer digits and one
        // fraction digit (half-even), e.g. 5.0 -> 05.0 and 37.25 -> 37.2.
        temperatureFormat.applyPattern("00.0");

        Bundle bundle = getArguments();
        // Arguments must be present here, since getArguments is dereferenced without a check.
        userLoginName = bundle.getString("INTENT_USER_LOGIN_NAME_KEY");

        final NumberPickerPreference highTempPicker = (NumberPickerPreference) findPreference("key_high_temp_number_picker");
        highTempPicker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Picker index counts down from 45.0 degrees Celsius in steps of 0.5
                double fixedCentigradeDegree = (45.0 - (Integer)newValue * 0.5);
                CharSequence summary;
                if (currentUser.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius) {
                    summary = getString(R.string.GLOBAL_CELSIUS_UNIT);
                } else {
                    summary = getString(R.string.GLOBAL_FAHRENHEIT_UNIT);
                }

                // Example: index 14 gives 45.0 - 7.0 = 38.0, stored in Celsius; the summary shows
                // it converted to the preferred unit by getHighTempInPreferDegree.
                currentUser.setHighTempInCentigrade(fixedCentigradeDegree);
                highTempPicker.setSummary(temperatureFormat.format(currentUser.getHighTempInPreferDegree()) + summary);

                RealmDataStore.INSTANCE.saveUser(currentUser);
                // Returning false stops the framework from persisting the raw index; the saved
                // user is the source of truth, and onResume pushes it back into the picker.
                return false;
            }
        });

        highTempPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String[] entries;

                // The labels are picked on every click, so they follow the user's current
                // preferred unit.
                if(currentUser.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius) {
                    entries = getResources().getStringArray(R.array.alert_pref_number_picker);
                } else {
                    entries = getResources().getStringArray(R.array.alert_pref_picker_fahrenheit_value);
                }
                highTempPicker.setDisplayedValues(entries);
                return true;
            }
        });

        final NumberPickerPreference lowTempPicker = (NumberPickerPreference) findPreference("key_low_temp_number_picker");
        lowTempPicker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same index-to-Celsius mapping as the high picker: index 0 is 45.0, and each step
                // is 0.5 lower.
                double fixedCentigradeDegree = (45.0 - (Integer)newValue * 0.5);
                CharSequence summary;
                if (currentUser.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius) {
                    summary = getString(R.string.GLOBAL_CELSIUS_UNIT);
                } else {
                    summary = getString(R.string.GLOBAL_FAHRENHEIT_UNIT);
                }

                currentUser.setLowTempInCentigrade(fixedCentigradeDegree);
                lowTempPicker.setSummary(temperatureFormat.format(currentUser.getLowTempInPreferDegree()) + summary);

                RealmDataStore.INSTANCE.saveUser(currentUser);
                // false again keeps the framework from storing the raw index.
                return false;
            }
        });

        lowTempPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String[] entries;
                if(currentUser.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius) {
                    entries = getResources().getStringArray(R.array.alert_pref_number_picker);
                } else {
                    entries = getResources().getStringArray(R.array.alert_pref_picker_fahrenheit_value);
                }
                lowTempPicker.setDisplayedValues(entries);
                return true;
            }
        });

        final RingtonePreference tonePref = (RingtonePreference) findPreference("key_tone");
        tonePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the chosen tone URI as text. It is applied to the player, stored as
                // the user's ring tone path and shown by its title.
                ringtonePlayer.setRingtone(getActivity(), Uri.parse(newValue.toString()));
                currentUser.setRingTonePath(newValue.toString());
                tonePref.setSummary(getRingtoneTitle(currentUser.getRingTonePath()));
                RealmDataStore.INSTANCE.saveUser(currentUser);
                // The tone path lives only in the user record, not in the framework's stored
                // value.
                return false;
            }
        });

        PreferenceCategory smsPrefCate = (PreferenceCategory) findPreference("sms_pref_cate");
        // The SMS category from the XML is taken off the screen on every creation.
        getPreferenceScreen().removePreference(smsPrefCate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new login-status subscription is added on each resume; onDestroy releases them all
        // together.
        subscriptions.add(CacheHelper.INSTANCE.checkLoginStatus(getActivity(), userLoginName, sessionManager.getReaderUserId()));
        // Runs before refreshSummaries so the tone summary has a stored path to look up.
        ensureRingtoneUri();
        refreshSummaries();
        // Registered only after refreshSummaries, because SwitchPreference.setChecked writes to
        // shared preferences and would otherwise re-enter onSharedPreferenceChanged. The pickers
        // are then set from the stored limits by the inverse mapping, e.g. 38.0 -> (45.0 - 38.0) *
        // 2 = 14, truncated by the int cast.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        ((NumberPickerPreference) findPreference("key_high_temp_number_picker")).setValue((int)((45.0 - currentUser.getHighTempInCentigrade()) * 2));
        ((NumberPickerPreference) findPreference("key_low_temp_number_picker")).setValue((int)(( 45.0 - currentUser.getLowTempInCentigrade())*2));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Preference changes are not handled while the screen is paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onDestroy() {
        // Releases every login check added in onResume.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // pref is cast only for the four switch keys. Any other key still reaches the save,
        // refresh and post below.
        Preference pref  = findPreference(key);
        switch (key) {
            case "key_high_temp_checkbox":
                currentUser.setHighTempAlertEnable(((SwitchPreference)pref).isChecked());
                break;
            case "key_low_temp_checkbox":
                currentUser.setLowTempAlertEnable(((SwitchPreference)pref).isChecked());
                break;
            case "key_vibrate_checkbox":
                currentUser.setVibrateEnable(((SwitchPreference)pref).isChecked());
                break;
            case "key_sounds_checkbox":
                currentUser.setSoundEnable(((SwitchPreference)pref).isChecked());
                break;
        }
        // Saves the instance loaded in onResume, with the changed switch value applied.
        RealmDataStore.INSTANCE.saveUser(currentUser);
        refreshSummaries();
        // RxEventBus subscribers receive the updated user wrapped with the tag 4001L.
        RxEventBus.INSTANCE.post(new TimestampedData(4001L, currentUser));
    }

    private void refreshSummaries() {
        // Reloads the user, so switches and summaries show the stored record rather than the
        // in-memory instance.
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName);
        CharSequence summary;
        if (currentUser.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius) {
            summary = getString(R.string.GLOBAL_CELSIUS_UNIT);
        } else {
            summary = getString(R.string.GLOBAL_FAHRENHEIT_UNIT);
        }

        ((SwitchPreference)findPreference("key_high_temp_checkbox")).setChecked(currentUser.isHighTempAlertEnable());
        ((SwitchPreference)findPreference("key_low_temp_checkbox")).setChecked(currentUser.isLowTempAlertEnable());
        ((SwitchPreference)findPreference("key_vibrate_checkbox")).setChecked(currentUser.isVibrateEnable());
        ((SwitchPreference)findPreference("key_sounds_checkbox")).setChecked(currentUser.isSoundEnable());

        // Summaries show the limit in the preferred unit followed by that unit's label.
        findPreference("key_high_temp_number_picker").setSummary(temperatureFormat.format(currentUser.getHighTempInPreferDegree()) + summary);
        findPreference("key_low_temp_number_picker").setSummary(temperatureFormat.format(currentUser.getLowTempInPreferDegree()) + summary);
        findPreference("key_tone").setSummary(getRingtoneTitle(currentUser.getRingTonePath()));
    }

    /**
     * Reads the "ringtone" key from the default shared preferences, falling back to the given URI
     * when absent, and asks RingtoneManager for that tone's display title.
     */
    private String getRingtoneTitle(String defaultRingtoneUri) {
        SharedPreferences preference  = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Uri toneUri = Uri.parse(preference.getString("ringtone", defaultRingtoneUri));
        return RingtoneManager.getRingtone(getActivity(), toneUri).getTitle(getActivity());
    }

    private void ensureRingtoneUri() {
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName);
        // Only when no tone is stored does it take the first notification tone the system lists
        // and save its URI on the user.
        if (currentUser.getRingTonePath() == null) {
            RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            // moveToNext from before the first row lands on row 0, whose URI is read next.
            ringtoneManager.getCursor().moveToNext();
            currentUser.setRingTonePath(ringtoneManager.getRingtoneUri(ringtoneManager.getCursor().getPosition()).toString());
            RealmDataStore.INSTANCE.saveUser(currentUser);
        }
    }
}
