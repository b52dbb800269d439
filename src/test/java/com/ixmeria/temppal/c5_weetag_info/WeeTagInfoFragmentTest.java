/*
 * Checks that the thermometer info screen shows the paired device's name, serial number and
 * firmware version. It also checks that renaming the device through the name row writes the
 * encoded name to the GATT link and updates the row summary. The activity is only created before
 * pairing and is started and resumed afterwards, so the rows are filled in while a device is
 * connected.
 */
package com.ixmeria.temppal.c5_weetag_info;

import static com.ixmeria.temppal.PreferenceRows.find;
import static com.ixmeria.temppal.PreferenceRows.ok;
import static com.ixmeria.temppal.PreferenceRows.pair;
import static com.ixmeria.temppal.PreferenceRows.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.RealmDataStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The connected thermometer's information, and renaming it. */
@RunWith(RobolectricTestRunner.class)
public class WeeTagInfoFragmentTest {

    /**
     * Runs once before the test in this class.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void showsTheThermometerAndRenamesIt() throws Exception {
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName("tag39");
        RealmDataStore.INSTANCE.saveUser(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeeTagInfoActivity.class)
                .putExtra("INTENT_USER_LOGIN_NAME_KEY", "tag39");
        // Only create runs here, so the thermometer can be paired before the fragment starts and
        // resumes.
        ActivityController<WeeTagInfoActivity> screen = Robolectric.buildActivity(WeeTagInfoActivity.class, intent).create();
        WeeTagInfoFragment info = (WeeTagInfoFragment) screen.get().getFragmentManager().findFragmentById(R.id.weetag_fragment);
        pair(info.deviceRepository, "AA:BB:CC:DD:EE:39", "tag39");
        screen.start().resume().visible();

        assertEquals("Temp Pal 39", info.findPreference("key_device_name_list_item").getSummary());
        // The serial number is the paired address with its colons removed.
        assertEquals("AABBCCDDEE39", info.findPreference("key_serial_number_list_item").getSummary());
        assertEquals("V1.15", info.findPreference("key_firmware_version_list_item").getSummary());
        Dialog rename = tap(info, "key_device_name_list_item");
        // The rename dialog opens with the current device name already filled in.
        assertEquals("Temp Pal 39", find(rename, EditText.class).getText().toString());
        find(rename, EditText.class).setText("Kid's tag");
        ok(rename);

        BluetoothGattWrapper wrapper = info.deviceRepository.findConnectedWrapper("tag39");
        ShadowBluetoothGatt link = Shadow.extract(wrapper.getGatt());
        // The bytes written over GATT must equal TemperatureConverter's encoding of the new name.
        assertArrayEquals(TemperatureConverter.encodeDeviceName("Kid's tag"), link.getLatestWrittenBytes());
        assertEquals("Kid's tag", info.findPreference("key_device_name_list_item").getSummary());
        screen.pause().stop().destroy();
    }
}
