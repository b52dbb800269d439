/*
 * Robolectric tests open the alert settings screen for a saved user and change its rows. They
 * check the values stored on the user, the row summaries, and what ringtonePlayer does when a
 * reading crosses the high threshold. Tone choice is driven by answering the ringtone picker
 * intent that the screen starts for a result. open installs a media info provider so that
 * ShadowMediaPlayer can prepare whatever tone the screen plays.
 */
package com.ixmeria.temppal.c3_alert;

import static com.ixmeria.temppal.PreferenceRows.find;
import static com.ixmeria.temppal.PreferenceRows.ok;
import static com.ixmeria.temppal.PreferenceRows.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.RealmDataStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** A user's alert settings (AlertActivity) are stored on the user and drive TemperatureAlertManager. */
@RunWith(RobolectricTestRunner.class)
public class AlertSettingsFragmentTest {

    /**
     * Runs once before any test in the class.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /** Every tone plays here, as on a phone (the screen shows the titles of the user's tone). */
    private static ActivityController<AlertActivity> open(String loginName) {
        // Every data source reports a 1000 ms duration and no preparation delay, so any tone URI
        // can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName(loginName);
        user.setDisplayName("Kid");
        RealmDataStore.INSTANCE.saveUser(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class)
                .putExtra("INTENT_USER_LOGIN_NAME_KEY", loginName);
        return Robolectric.buildActivity(AlertActivity.class, intent).setup();
    }

    private static AlertSettingsFragment fragment(ActivityController<AlertActivity> screen) {
        return (AlertSettingsFragment) screen.get().getFragmentManager().findFragmentById(R.id.alert_frame_layout);
    }

    @Test
    public void settingsAreSavedForTheUserAndUsedByTheAlert() throws Exception {
        final Uri tone = Uri.parse("content://media/internal/audio/media/12");
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each media player's shadow, so the test can later find the one that was started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<AlertActivity> screen = open("alert1");
        AlertSettingsFragment settings = fragment(screen);

        tap(settings, "key_high_temp_checkbox");
        // After one tap vibrate reads false, so the row starts checked, while high temperature
        // starts unchecked.
        tap(settings, "key_vibrate_checkbox");
        Dialog picker = tap(settings, "key_high_temp_number_picker");
        // Picker value 14 is stored as 38.0 °C, as the assertion below shows.
        find(picker, NumberPicker.class).setValue(14);
        ok(picker);
        tap(settings, "key_tone");
        ShadowActivity.IntentForResult chooser = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, chooser.intent.getAction());
        // Result code -1 is Activity.RESULT_OK, so the screen accepts the URI passed in the extra.
        shadowOf(screen.get()).receiveResult(chooser.intent, -1,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        RealmKiiUser user = RealmDataStore.INSTANCE.getUserByLoginName("alert1");
        assertTrue(user.isHighTempAlertEnable());
        assertFalse(user.isLowTempAlertEnable());
        assertEquals(38.0, user.getHighTempInCentigrade(), 0);
        assertFalse(user.isVibrateEnable());
        assertTrue(user.isSoundEnable());
        assertEquals(tone.toString(), user.getRingTonePath());
        // The summary is the threshold with one decimal followed by the Celsius unit string.
        assertEquals("38.0" + screen.get().getString(R.string.GLOBAL_CELSIUS_UNIT),
                settings.findPreference("key_high_temp_number_picker").getSummary().toString());

        RealmTemperatureData reading = new RealmTemperatureData();
        reading.setTempInCentigrade(38.5);
        // 38.5 is above the stored 38.0 threshold, so the check reports an alert.
        assertTrue(settings.ringtonePlayer.checkTemperatureAlert(screen.get(), user, reading));
        // Idling lets the alert dialog and sound posted by the check appear before they are
        // inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message starts with the user's display name "Kid".
        assertTrue(message.getText().toString().startsWith("Kid"));
        // get throws if no player reached STARTED, which would fail the test.
        ShadowMediaPlayer sound = players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).findFirst().get();
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), tone), sound.getDataSource());
        // Vibration stays off because the user disabled it above.
        assertFalse(shadowOf((android.os.Vibrator) screen.get().getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
        screen.pause().stop().destroy();
    }

    @Test
    public void aThresholdBeyondThePickerIsHeldAtItsEnd() {
        ActivityController<AlertActivity> screen = open("alert2");
        Dialog picker = tap(fragment(screen), "key_low_temp_number_picker");
        // 60 is past the picker's range, and the stored low threshold comes out as 25.0, the value
        // at the picker's end.
        find(picker, NumberPicker.class).setValue(60);
        ok(picker);
        assertEquals(25.0, RealmDataStore.INSTANCE.getUserByLoginName("alert2").getLowTempInCentigrade(), 0);
        screen.pause().stop().destroy();
    }
}
