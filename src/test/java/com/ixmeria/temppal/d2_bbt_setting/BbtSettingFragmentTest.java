package com.ixmeria.temppal.d2_bbt_setting;

import static com.ixmeria.temppal.service.BleManagerOfflineDataTest.pairNewUser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.PreferenceRows;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.bbt.BbtActivity;
import com.ixmeria.temppal.event.Utility;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * With an offline-capable thermometer connected, the BBT setting screen sets the device
 * clock (c092), and a picked BBT time is stored for the user an hour earlier, written to the
 * device (c093) with offline storage switched on (c096); leaving the screen disconnects the
 * device and the BBT screen tells the user the recording window.
 */
@RunWith(RobolectricTestRunner.class)
public class BbtSettingFragmentTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    private static byte[] value(BluetoothGattWrapper wrapper, String id) {
        return wrapper.getCharac("0000" + id + "-0000-1000-8000-00805f9b34fb").getValue();
    }

    @Test
    public void bbtTimeAndOfflineStorageGoToTheThermometerAndTheUser() throws Exception {
        final Thermometer t = Thermometer.install("AA:BB:CC:DD:EE:42", "Temp Pal 42", -50);
        t.setTemperature(36.5);
        String login = pairNewUser();
        Backends.waitFor(t::notifySample); // the battery level the screen checks comes with samples

        ActivityController<BbtActivity> bbt = Robolectric.buildActivity(BbtActivity.class,
                new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", login)).setup();
        bbt.get().findViewById(R.id.bbt_setting_button).performClick();
        bbt.pause().stop();
        ActivityController<BbtSettingActivity> setting = Robolectric.buildActivity(BbtSettingActivity.class,
                shadowOf(bbt.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BbtSettingFragment fragment = (BbtSettingFragment) setting.get().getFragmentManager().findFragmentById(R.id.bbt_setting_frameLayout);
        BluetoothGattWrapper wrapper = fragment.deviceManager.findConnectedWrapper(login);

        byte[] clock = value(wrapper, "c092");
        DateTime sent = new DateTime(2000 + clock[0], clock[1], clock[2], clock[3], clock[4], clock[5]);
        assertEquals(System.currentTimeMillis(), sent.getMillis(), 5000);

        // an hour before now is always allowed
        DateTime picked = new DateTime().minusHours(1).withMinuteOfHour(15).withSecondOfMinute(30);
        Dialog dialog = PreferenceRows.tap(fragment, "key_data_timing");
        SecondTimePicker picker = PreferenceRows.find(dialog, SecondTimePicker.class);
        picker.setCurrentHour(picked.getHourOfDay());
        picker.setCurrentMinute(15);
        picker.setCurrentSecond(30);
        PreferenceRows.ok(dialog);

        assertEquals(picked.minusHours(1).toString("HH:mm:ss"), RealmDataStore.INSTANCE.getUserByLoginName(login).getBbtTime());
        assertEquals(picked.toString("HH:mm:ss"), fragment.findPreference("key_data_timing").getSummary());
        assertArrayEquals(Utility.convertTimeString(picked.minusHours(1).toString("HHmmss")), value(wrapper, "c093"));
        assertArrayEquals(new byte[]{(byte) 0xB0}, value(wrapper, "c096"));
        assertTrue(wrapper.getEnableOfflineStorage());

        // back to the BBT screen: the thermometer goes off to record alone, the tip gives the window
        setting.pause();
        bbt.restart().start().resume();
        setting.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(t.isConnected());
        assertEquals(bbt.get().getString(R.string.BBT_OFFLINE_STORAGE_TIP_MESSAGE,
                        picked.minusMinutes(150).toString("HH:mm:ss"), picked.plusMinutes(30).toString("HH:mm:ss")),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        bbt.pause().stop().destroy();
    }
}
