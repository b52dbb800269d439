/*
 * Shows a preference screen with the name, serial number and firmware revision of the device
 * connected for one user, plus the app version. The user login name comes from the fragment
 * arguments and is the key for every lookup in the injected BleManager. A rename goes through the
 * name preference's listener, which writes the new name to the device and then refreshes the
 * summaries. updateSummaries also fills those summaries on resume and when a preference change is
 * reported.
 */
package com.ixmeria.temppal.c5_weetag_info;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.view.CustomChangeNameDialogPreference;

public class WeeTagInfoFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned by WeeTagInfoFragmentMembersInjector during onCreate; it stays package-private so
     * that injector, in the same package, can set it.
     */
    BleManager deviceRepository;

    private CustomChangeNameDialogPreference deviceNamePreference;
    private String userLoginName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before anything that touches deviceRepository, including the rename
        // listener and updateSummaries.
        MyApp.getAppComponent().inject(this);

        addPreferencesFromResource(R.xml.weetag_preferences);
        // Every device lookup uses this name; when no device is connected under it,
        // findConnectedWrapper returns null and the screen shows the disconnected state.
        userLoginName = getArguments().getString("INTENT_USER_LOGIN_NAME_KEY");

        deviceNamePreference = (CustomChangeNameDialogPreference) findPreference("key_device_name_list_item");
        deviceNamePreference.setNameChangeListener(new CustomChangeNameDialogPreference.NameChangeListener() {
            @Override
            public void onNameChanged(String name) {
                // The device is looked up again when the rename happens, so if it has disconnected
                // since the screen opened, the rename does nothing.
                BluetoothGattWrapper wrapper = deviceRepository.findConnectedWrapper(userLoginName);
                if(wrapper != null){
                    // TemperatureConverter encodes the name before it is written, and the same
                    // characteristic is read right after. The wrapper's cached name is then set
                    // directly so updateSummaries shows the new name.
                    wrapper.writeCharacteristic("0000c059-0000-1000-8000-00805f9b34fb", TemperatureConverter.encodeDeviceName(name));
                    wrapper.readCharacteristic("0000c059-0000-1000-8000-00805f9b34fb");
                    //set device name through bluetooth, update summary UI
                    wrapper.setDeviceName(name);
                    updateSummaries();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSummaries();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummaries();
    }

    /**
     * Fills the summaries from the connected wrapper. If none is found, it disables the name
     * preference and blanks the device summaries. The app version summary is set in both cases.
     */
    private void updateSummaries(){
        //update device name, serial number, firmware version if connected.
        BluetoothGattWrapper gattWrapper = deviceRepository.findConnectedWrapper(userLoginName);
        if(gattWrapper != null){
            deviceNamePreference.setEnabled(true);
            deviceNamePreference.setSummary(gattWrapper.getDeviceName());
            deviceNamePreference.setDefaultName(gattWrapper.getDeviceName());

            findPreference("key_serial_number_list_item")
                    .setSummary(gattWrapper.getSerialNumber());

            findPreference("key_firmware_version_list_item")
                    .setSummary(gattWrapper.getFirmwareRevision());
        }else{
            deviceNamePreference.setEnabled(false);
            deviceNamePreference.setSummary(this.getActivity().getResources().getString(R.string.EMPTY));
            deviceNamePreference.setDefaultName("");

            findPreference("key_serial_number_list_item")
                    .setSummary(this.getActivity().getResources().getString(R.string.EMPTY));

            findPreference("key_firmware_version_list_item")
                    .setSummary(this.getActivity().getResources().getString(R.string.EMPTY));
        }


        //update app version
        findPreference("key_app_version_list_item")
                .setSummary("1.2.4");
    }

}
