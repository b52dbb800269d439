/*
 * Shows and applies one user's settings. It loads the user by the login name in its arguments and
 * fills each list preference and summary from that stored user. On a preference change it writes
 * the choice back to the user, saves it, refreshes the screen and posts the user on the event bus.
 * Scenario changes are also written to a device wrapper, and switching cloud computing starts or
 * resets syncing. Two confirm dialogs either clear the local temperature log or replace it with
 * readings downloaded from the user's cloud group, with progress counts passed through a subject
 * to the download dialog.
 */
package com.ixmeria.temppal.c2_setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.service.TemperatureSyncManager;
import com.ixmeria.temppal.view.CustomYesNoDialogPreference;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Replaced with a fresh copy from the store by refreshSummaries, so listeners see whichever
     * copy is current when they run.
     */
    private RealmKiiUser user;
    /**
     * Key for every store, device and cloud lookup, read once from the fragment arguments.
     */
    private String loginName;

    private ProgressDialog loadingDialog;
    /**
     * Shows restore progress; its message is rewritten as download counts arrive.
     */
    private ProgressDialog downloadDialog;

    /**
     * Holds the login check and both restore subscriptions. Once unsubscribed in onDestroy,
     * anything added afterwards is unsubscribed at once.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * These three fields are package-private so SettingFragmentInjector can assign them. They stay
     * null until the inject call in onCreate.
     */
    BleManager wrapperStore;
    TemperatureSyncManager cloudManager;
    AppPreferences readerSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_preferences);

        // Must run before anything that uses wrapperStore, cloudManager or readerSession,
        // including the confirm listeners and onResume.
        MyApp.getAppComponent().inject(this);

        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(getString(R.string.PROGRESS_DIALOG_LOADING));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);

        downloadDialog = new ProgressDialog(getActivity());
        downloadDialog.setMessage("0.0 %");
        downloadDialog.setIndeterminate(true);
        downloadDialog.setCancelable(false);

        // Throws if the fragment has no arguments; SettingActivity supplies the intent extras. The
        // user must exist in the store, because its display name is read right below.
        loginName = getArguments().getString("INTENT_USER_LOGIN_NAME_KEY");
        user = RealmDataStore.INSTANCE.getUserByLoginName(loginName);

        // Both keys must be declared as CustomYesNoDialogPreference in the preference XML, or
        // these casts throw.
        final CustomYesNoDialogPreference restoreDataPref = (CustomYesNoDialogPreference) findPreference("key_restore_data_from_cloud");
        final CustomYesNoDialogPreference clearTempLogPref = (CustomYesNoDialogPreference) findPreference("key_clear_temp_log");

        clearTempLogPref.setDialogTitle(getString(R.string.SETTINGPREFSFRAGMENT_MESSAGE));
        clearTempLogPref.setDialogMessage(user.getDisplayName() + getString(R.string.SETTINGPREFSFRAGMENT_CLEAR_TEMP_LOG_MESSAGE));
        clearTempLogPref.setMessage(getString(R.string.SETTINGPREFSFRAGMENT_CLEAR));
        restoreDataPref.setDialogTitle(getString(R.string.SETTINGPREFSFRAGMENT_WARNING));
        restoreDataPref.setDialogMessage(user.getDisplayName() + getString(R.string.SETTINGPREFSFRAGMENT_RESTORE_FROM_CLOUD_MESSAGE));
        restoreDataPref.setMessage(getString(R.string.SETTINGPREFSFRAGMENT_START));

        clearTempLogPref.setConfirmListener(new CustomYesNoDialogPreference.ConfirmListener() {
            @Override
            public void onConfirmed() {
                // Deletion runs synchronously on the main thread, so the dialog is shown and
                // dismissed within the same callback.
                loadingDialog.show();
                RealmDataStore.INSTANCE.deleteTemperatureData(loginName);
                loadingDialog.dismiss();
                Toast.makeText(getActivity(), R.string.TOAST_DATA_CLEAR, Toast.LENGTH_SHORT).show();
            }
        });

        restoreDataPref.setConfirmListener(new CustomYesNoDialogPreference.ConfirmListener() {
            @Override
            public void onConfirmed() {
                // if this user is now connected
                if (wrapperStore.findConnectedWrapper(loginName) != null) {
                    // Nothing is downloaded in this case; the user only gets a warning.
                    showConnectWarning();
                } else {
                    // Local readings are replaced only after the whole download has been converted.
                    restoreFromCloud();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added on every resume and released only in onDestroy.
        subscriptions.add(CacheHelper.INSTANCE.checkLoginStatus(getActivity(), loginName, readerSession.getReaderUserId()));

        // Runs before the listener is registered, so values written here by setValueIndex do not
        // come back into onSharedPreferenceChanged.
        refreshSummaries();

        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Stops the login check and any restore still in progress before the fragment is torn
        // down.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the three keys below are cast to ListPreference. Any other key still reaches the
        // save, refresh and event post at the end.
        Preference pref = findPreference(key);

        // The scenario value goes to the user record, to a toast label and, as bytes from
        // TemperatureConverter, to the device when a wrapper is found.
        if (key.equals("key_scenario_setup")) {
            ListPreference scenarioPref = (ListPreference) pref;
            user.setScenarioMode(scenarioPref.getValue());

            byte[] scenario = TemperatureConverter.scenarioModeToBytes(scenarioPref.getValue());
            String text = scenarioLabel(scenarioPref.getValue());
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();

            BluetoothGattWrapper wrapper = wrapperStore.findAnyWrapper(loginName);
            // Without a wrapper the change is only stored locally and nothing is written to a
            // device.
            if (wrapper != null) {
                wrapper.setScenarioMode(user.getScenarioMode());
                wrapper.writeCharacteristic("0000c05b-0000-1000-8000-00805f9b34fb", scenario);
            }
        } else if (key.equals("key_cloud_computing_function")) {
            ListPreference cloudComputingPref = (ListPreference) pref;
            // Only the exact value "On" turns the function on; any other value counts as off.
            boolean cloudComputingOn = cloudComputingPref.getValue().equals("On");
            user.setCloudComputingFunctionEnable(cloudComputingOn);

            if (cloudComputingOn) {
                // May be null when no device is connected; it is passed to syncSession as is.
                BluetoothGattWrapper connectedGattWrapper = wrapperStore.findConnectedWrapper(user.getLoginName());

                cloudManager.syncSession(getActivity(), readerSession.getReaderUserId(), user, connectedGattWrapper, false);

                Toast.makeText(getActivity(), R.string.TOAST_SETTING_CLOUD_COMPUTING_ON, Toast.LENGTH_SHORT).show();
            } else {
                cloudManager.resetUser(readerSession.getReaderUserId(), user);
                Toast.makeText(getActivity(), R.string.TOAST_SETTING_CLOUD_COMPUTING_OFF, Toast.LENGTH_SHORT).show();
            }

        } else if (key.equals("key_connectivity_failure_alert")) {
            ListPreference connectivityPref = (ListPreference) pref;
            // Same rule as cloud computing: only "On" enables the alert.
            boolean alertFunctionOn = connectivityPref.getValue().equals("On");
            user.setConnectivityAlertEnable(alertFunctionOn);
        }

        // Saving comes before refreshSummaries reloads the user from the store, so the reload sees
        // the new values.
        RealmDataStore.INSTANCE.saveUser(user);

        refreshSummaries();

        // Posts the saved user with event code 4001L to bus listeners.
        RxEventBus.INSTANCE.post(new TimestampedData(4001L, user));
    }

    /**
     * Maps a scenario value to its toast text. An unknown value gives an empty string and so an
     * empty toast.
     */
    private String scenarioLabel(String item) {
        String label = "";

        switch (item) {
            case "10sec":
                label = getString(R.string.TOAST_10_SEC_DETECTION);
                break;
            case "30sec":
                label = getString(R.string.TOAST_30_SEC_DETECTION);
                break;
            case "60sec":
                label = getString(R.string.TOAST_1_MIN_DETECTION);
                break;
        }
        return label;
    }

    /**
     * Reloads the user, then sets each list's selected index and summary from it. Scenario index
     * order is 30sec at 0, 60sec at 1 and 10sec at 2, so a stored "10sec" selects index 2 with the
     * caution-mode summary. An unrecognised mode keeps the current index and sets an empty
     * summary.
     */
    private void refreshSummaries() {
        user = RealmDataStore.INSTANCE.getUserByLoginName(loginName);

        ListPreference scenarioPref = (ListPreference) findPreference("key_scenario_setup");

        String scenarioLabel = "";
        switch (user.getScenarioMode()) {
            case "10sec":
                scenarioPref.setValueIndex(2);
                scenarioLabel = getString(R.string.SUMMARY_CAUTION_MODE);
                break;
            case "30sec":
                scenarioPref.setValueIndex(0);
                scenarioLabel = getString(R.string.SUMMARY_NORMAL_MODE);
                break;
            case "60sec":
                scenarioPref.setValueIndex(1);
                scenarioLabel = getString(R.string.SUMMARY_SLEEP_MODE);
                break;
        }
        scenarioPref.setSummary(scenarioLabel);

        // Cloud Computing On-Off
        ListPreference cloudComputingPref = (ListPreference) findPreference("key_cloud_computing_function");
        // Enabled maps to index 1 and disabled to 0; the connectivity alert below uses the same
        // mapping.
        cloudComputingPref.setValueIndex(user.isCloudComputingFunctionEnable()? 1 : 0);
        cloudComputingPref.setSummary(user.isCloudComputingFunctionEnable()?
                getString(R.string.SETTINGPREFSFRAGMENT_FUNCTION_ON) : getString(R.string.SETTINGPREFSFRAGMENT_FUNCTION_OFF));
        // Network-dependent settings are disabled while offline. Connectivity is checked again
        // only on the next refresh.
        cloudComputingPref.setEnabled(MyApp.isNetworkConnected());

        // Connectivity Alert On-Off
        ListPreference connectivityAlertPref = (ListPreference) findPreference("key_connectivity_failure_alert");
        connectivityAlertPref.setValueIndex(user.isConnectivityAlertEnable()? 1 : 0);
        connectivityAlertPref.setSummary(user.isConnectivityAlertEnable()?
                getString(R.string.SETTINGPREFSFRAGMENT_FUNCTION_ON) : getString(R.string.SETTINGPREFSFRAGMENT_FUNCTION_OFF));
        connectivityAlertPref.setEnabled(MyApp.isNetworkConnected());

        // Check network connectivity
        CustomYesNoDialogPreference restoreDataPref = (CustomYesNoDialogPreference) findPreference("key_restore_data_from_cloud");
        restoreDataPref.setEnabled(MyApp.isNetworkConnected());
    }

    /**
     * Downloads every connected reading of the user's group in creation order, converts each into
     * a local record, then replaces the user's local readings with the whole list. A count query
     * runs first to give the total for the percentage. Results arrive as KiiModel batches that are
     * flattened into single objects. The work runs on the io scheduler, while the result and the
     * dialog updates are handled on the main thread.
     */
    private void restoreFromCloud() {

        final KiiGroup group = KiiGroup.withId(user.getGroupId());

        // only temperature data recorded while connected
        final com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2(com.brivelor.cloud.query.Clause.equalTo("isConnect", "true"));
        query.orderByAscending("_created");

        // total and downloaded object counts
        final float[] progress = {0f, 0f};

        // show progress dialog
        downloadDialog.show();

        // Receives download counts from queryGroupObjectsWithProgress and carries them to the main
        // thread for the dialog.
        final PublishSubject<Integer> progressSubject = PublishSubject.create();

        subscriptions.add(progressSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    // Completion and errors of the download are reported by the main subscriber
                    // below; this one only updates the text.
                    @Override public void onCompleted() {}

                    @Override public void onError(Throwable e) {}

                    @Override public void onNext(Integer progressCount) {
                        onProgress(progressCount);
                    }

                    // Divides the downloaded count by the total: 50 of 200 gives 0.25, then 25.0,
                    // which is formatted into the string resource with " %" appended.
                    private void onProgress(Integer percent) {
                        progress[1] = percent;
                        String message = String.format(getString(R.string.PROGRESS_DIALOG_PLEASE_WAIT_FOR_THE_DOWNLOAD),
                                (progress[1]/progress[0]) * 100f) + " %";
                        downloadDialog.setMessage(message);
                    }
                }));

        subscriptions.add(KiiRepository.INSTANCE.countGroupObjects(group, "myTemperature", query)
                .flatMap(new Func1<Integer, Observable<KiiModel>>() {
                    // The total is set before the query starts, so it is in place when the first
                    // count reaches onProgress.
                    @Override
                    public Observable<KiiModel> call(Integer count) {
                        // total temperature readings
                        progress[0] = count.floatValue();

                        // query group objects, progress = number of downloaded objects
                        return KiiRepository.INSTANCE.queryGroupObjectsWithProgress(group, "myTemperature", progressSubject, query);
                    }
                })
                .flatMap(new Func1<KiiModel, Observable<KiiObject>>() {
                    @Override
                    public Observable<KiiObject> call(KiiModel kiiModel) {
                        // Emits each object of a batch separately so map can convert them one at a
                        // time.
                        return Observable.from(kiiModel.getObjects());
                    }
                })
                .map(new Func1<KiiObject, RealmTemperatureData>() {
                    @Override
                    public RealmTemperatureData call(KiiObject task) {
                        return toTemperatureData(task);
                    }

                    // Every field is read as a string and parsed. A value that does not parse
                    // throws, which ends the stream in onError before any local data is deleted.
                    private RealmTemperatureData toTemperatureData(KiiObject task) {

                        final RealmTemperatureData tempData = new RealmTemperatureData();
                        // Every restored record gets a new random id, so an earlier copy is never
                        // matched. This is why local data is deleted before the restored records are saved.
                        tempData.setId(UUID.randomUUID().toString());
                        // Records are tied to the current user's login name, not to any name
                        // stored in the cloud object.
                        tempData.setUserLoginName(user.getLoginName());

                        String date = task.getString("date");
                        String time = task.getString("time");

                        // Date and time are joined before parsing, so date must be yyyyMMdd and
                        // time HHmmss, fourteen digits in all.
                        tempData.setRecordTime(DateFormatCache.INSTANCE.getFormatter("yyyyMMddHHmmss")
                                .parseDateTime(date + time).toDate());
                        tempData.setTempInCentigrade(Double.parseDouble(task.getString("temperature")));
                        tempData.setHighTempInCentigrade(Double.parseDouble(task.getString("highTemp")));
                        tempData.setLowTempInCentigrade(Double.parseDouble(task.getString("lowTemp")));
                        // Only the exact text "yes" enables an alert.
                        tempData.setHighTempAlertEnable(task.getString("highAlert").equals("yes"));
                        tempData.setLowTempAlertEnable(task.getString("lowAlert").equals("yes"));
                        tempData.setInterval(task.getString("interval"));
                        tempData.setVoltage(Double.parseDouble(task.getString("voltage")));
                        // The start time is stored in seconds and parsed as an int before
                        // widening, so "90" becomes 90000 ms after the epoch.
                        tempData.setSessionStartTime(new Date(Integer.parseInt(task.getString("sessionStartTime")) * 1000L));
                        tempData.setLocationLatitude(task.getGeoPoint("location").getLatitude());
                        tempData.setLocationLongitude(task.getGeoPoint("location").getLongitude());
                        // Marked as already on the cloud because it was downloaded from there.
                        tempData.setAlreadyOnCloud(true);

                        return tempData;
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<RealmTemperatureData>>() {

                    @Override
                    public void onNext(List<RealmTemperatureData> temperatureDataList) {
                        // Because of toList, this runs once with every converted record.
                        saveRecords(temperatureDataList);
                    }

                    @Override
                    public void onCompleted() {
                        downloadDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.SETTINGPREFSFRAGMENT_RESTORE_FROM_CLOUD_FINISH, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors reach here before onNext, so the user's local readings are left
                        // unchanged.
                        Toast.makeText(getActivity(), R.string.TOAST_ERROR_TRY_AGAIN, Toast.LENGTH_SHORT).show();
                        downloadDialog.dismiss();
                    }

                    public void saveRecords(final List<RealmTemperatureData> temperatureDataList) {
                        RealmDataStore.INSTANCE.deleteTemperatureData(loginName);
                        RealmDataStore.INSTANCE.saveTemperatureDataList(temperatureDataList);
                    }
                }));
    }

    /**
     * Shown instead of a restore while the user's device is connected; the OK button only closes
     * the dialog.
     */
    private void showConnectWarning() {
        AlertDialog.Builder warningDialog = new AlertDialog.Builder(getActivity());
        warningDialog.setTitle(R.string.SETTINGPREFSFRAGMENT_MESSAGE);
        warningDialog.setMessage(R.string.SETTING_DIALOG_CONNECT_MESSAGE);
        warningDialog.setPositiveButton(R.string.ALREADY_LOGIN_DIALOG_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        warningDialog.show();
    }
}
