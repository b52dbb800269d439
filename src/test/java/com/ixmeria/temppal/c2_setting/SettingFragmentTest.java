/*
 * Robolectric tests drive one user's settings screen through its preference rows. They check what
 * each choice leaves in RealmDataStore, on the paired thermometer's GATT link, in toasts, in row
 * summaries and in the user's cloud group. Each test saves a user and opens SettingActivity with
 * that login name in the intent. It takes the SettingFragment from its container and uses the
 * PreferenceRows helpers to pair a thermometer, tap a row and accept its dialog. Cloud results
 * arrive asynchronously, so those tests poll with Backends.waitFor, and every test ends by
 * pausing, stopping and destroying its activity.
 */
package com.ixmeria.temppal.c2_setting;

import static com.ixmeria.temppal.PreferenceRows.ok;
import static com.ixmeria.temppal.PreferenceRows.pair;
import static com.ixmeria.temppal.PreferenceRows.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.query.Query2;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.thermometer.Thermometer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import io.realm.Sort;

/** The settings screen of one user (SettingActivity). */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * Runs once before any test in the class, so all tests share whatever Backends.start prepares.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Builds an unsaved user with a fixed display name; open is what stores it.
     */
    private static RealmKiiUser user(String loginName) {
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName(loginName);
        user.setDisplayName("Kid");
        return user;
    }

    /**
     * The user must be saved first because the screen finds it by the login name in the
     * INTENT_USER_LOGIN_NAME_KEY extra; setup carries the activity through create, start, resume
     * and visible.
     */
    private static ActivityController<SettingActivity> open(RealmKiiUser user) {
        RealmDataStore.INSTANCE.saveUser(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("INTENT_USER_LOGIN_NAME_KEY", user.getLoginName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    private static SettingFragment fragment(ActivityController<SettingActivity> screen) {
        return (SettingFragment) screen.get().getFragmentManager().findFragmentById(R.id.setting_frameLayout);
    }

    /**
     * Each reading gets a random id, so repeated calls add rows instead of replacing one; the
     * fixed thresholds and latitude are what the restore test expects to come back from the cloud.
     */
    private static void reading(String loginName, double celsius, Date at, Date session) {
        RealmTemperatureData data = new RealmTemperatureData();
        data.setId(UUID.randomUUID().toString());
        data.setUserLoginName(loginName);
        data.setTempInCentigrade(celsius);
        data.setRecordTime(at);
        data.setSessionStartTime(session);
        data.setHighTempInCentigrade(38.5);
        data.setLowTempInCentigrade(35.5);
        data.setVoltage(3.9);
        data.setInterval("30sec");
        data.setLocationLatitude(25.03);
        data.setLocationLongitude(121.56);
        RealmDataStore.INSTANCE.saveTemperatureData(data);
    }

    private static List<RealmTemperatureData> log(String loginName) {
        // The range from epoch 0 to Long.MAX_VALUE / 2 spans any record time the tests use, and
        // ascending order puts the later reading at index 1.
        return RealmDataStore.INSTANCE.queryTemperatureData(loginName, new Date(0), new Date(Long.MAX_VALUE / 2), Sort.ASCENDING);
    }

    private static List<KiiObject> onCloud(RealmKiiUser user) throws Exception {
        // An empty Query2 matches every object in the group's "myTemperature" bucket, so the list
        // size is the number of uploaded objects.
        return KiiGroup.withId(user.getGroupId()).newAction("myTemperature").executeQuery(new Query2()).getResults();
    }

    /**
     * Idling the main looper after the click lets the work posted by the choice run before the
     * caller asserts.
     */
    private static void choose(SettingFragment settings, String key, int item) {
        AlertDialog list = (AlertDialog) tap(settings, key);
        shadowOf(list).clickOnItem(item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void detectionIntervalIsWrittenToTheThermometerAndStored() throws Exception {
        ActivityController<SettingActivity> screen = open(user("set35"));
        SettingFragment settings = fragment(screen);
        pair(settings.wrapperStore, "AA:BB:CC:DD:EE:35", "set35");

        // Item 2 of the scenario list is the 10-second mode, as the assertions below show.
        choose(settings, "key_scenario_setup", 2);

        BluetoothGattWrapper wrapper = settings.wrapperStore.findConnectedWrapper("set35");
        // The GATT shadow keeps the last bytes written, which must equal the converter's encoding
        // of "10sec".
        ShadowBluetoothGatt link = Shadow.extract(wrapper.getGatt());
        assertArrayEquals(TemperatureConverter.scenarioModeToBytes("10sec"), link.getLatestWrittenBytes());
        assertEquals("10sec", wrapper.getScenarioMode());
        assertEquals("10sec", RealmDataStore.INSTANCE.getUserByLoginName("set35").getScenarioMode());
        assertEquals(screen.get().getString(R.string.TOAST_10_SEC_DETECTION), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.get().getString(R.string.SUMMARY_CAUTION_MODE), settings.findPreference("key_scenario_setup").getSummary());
        screen.pause().stop().destroy();
    }

    @Test
    public void cloudSwitchStartsAndStopsTheUploadAndTheAlertSwitchIsStored() throws Exception {
        // The local record of the cloud user supplies the login name and the group id that onCloud
        // queries.
        final RealmKiiUser user = CloudUser.here("Kid").local;
        user.setScenarioMode("10sec");
        ActivityController<SettingActivity> screen = open(user);
        SettingFragment settings = fragment(screen);
        pair(settings.wrapperStore, "AA:BB:CC:DD:EE:36", user.getLoginName());
        // The reading reuses the connected wrapper's session start, so it belongs to the current
        // session.
        Date session = settings.wrapperStore.findConnectedWrapper(user.getLoginName()).getSessionStartTime();
        reading(user.getLoginName(), 36.8, new Date(), session);

        // In this list, item 1 turns the switch on and item 0 turns it off, as the stored flags
        // checked below show.
        choose(settings, "key_cloud_computing_function", 1);
        assertTrue(RealmDataStore.INSTANCE.getUserByLoginName(user.getLoginName()).isCloudComputingFunctionEnable());
        Backends.waitFor(() -> onCloud(user).size() == 1);
        // The temperature is stored as text with two decimals, so 36.8 appears as "36.80".
        assertEquals("36.80", onCloud(user).get(0).getString("temperature"));
        choose(settings, "key_connectivity_failure_alert", 1);
        choose(settings, "key_cloud_computing_function", 0);
        reading(user.getLoginName(), 36.9, new Date(), session);
        // Waits 14 seconds of wall time so that an upload of the 36.9 reading could have happened;
        // the count staying at 1 shows that switching off stopped it.
        final long nextUpload = System.currentTimeMillis() + 14000;
        Backends.waitFor(() -> System.currentTimeMillis() > nextUpload);

        assertEquals(1, onCloud(user).size());
        RealmKiiUser saved = RealmDataStore.INSTANCE.getUserByLoginName(user.getLoginName());
        assertFalse(saved.isCloudComputingFunctionEnable());
        assertTrue(saved.isConnectivityAlertEnable());
        screen.pause().stop().destroy();
    }

    @Test
    public void clearingTheLogDeletesOnlyThisUsersReadings() {
        Date now = new Date();
        // Readings for two users exist before the screen opens, so clearing can be seen to spare
        // the other user.
        reading("set37", 36.5, now, now);
        reading("other37", 36.6, now, now);
        ActivityController<SettingActivity> screen = open(user("set37"));

        ok(tap(fragment(screen), "key_clear_temp_log"));

        assertEquals(0, log("set37").size());
        assertEquals(1, log("other37").size());
        assertEquals(screen.get().getString(R.string.TOAST_DATA_CLEAR), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    @Test
    public void restoreBringsBackTheUploadedReadingsButNotWhileConnected() throws Exception {
        final RealmKiiUser user = CloudUser.here("Kid").local;
        user.setCloudComputingFunctionEnable(true);
        user.setHighTempAlertEnable(true);
        // Session start is cut to whole seconds and set ten minutes back; the readings fall 30 s
        // and 60 s into it, and the restored Date is later compared for exact equality.
        Date session = new Date(System.currentTimeMillis() / 1000 * 1000 - 600000);
        reading(user.getLoginName(), 37.25, new Date(session.getTime() + 30000), session);
        reading(user.getLoginName(), 38.75, new Date(session.getTime() + 60000), session);
        final ActivityController<SettingActivity> screen = open(user);
        SettingFragment settings = fragment(screen);
        // After the reset, the test waits for three objects in the group, one more than the two
        // local readings.
        settings.cloudManager.resetUser(settings.readerSession.getReaderUserId(), user);
        Backends.waitFor(() -> onCloud(user).size() == 3);
        // A connected thermometer makes the first restore attempt show a refusal instead of
        // restoring.
        Thermometer thermometer = pair(settings.wrapperStore, "AA:BB:CC:DD:EE:38", user.getLoginName());

        ok(tap(settings, "key_restore_data_from_cloud"));
        assertEquals("Please disconnect the thermometer before restoring.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused restore leaves the two local readings untouched.
        assertEquals(2, log(user.getLoginName()).size());
        thermometer.disconnect();
        ok(tap(settings, "key_restore_data_from_cloud"));
        // Restoring runs in the background, so the test polls until the finish toast is the latest
        // one.
        Backends.waitFor(() -> screen.get().getString(R.string.SETTINGPREFSFRAGMENT_RESTORE_FROM_CLOUD_FINISH)
                .equals(ShadowToast.getTextOfLatestToast()));

        List<RealmTemperatureData> restored = log(user.getLoginName());
        // Still two readings after restore, so uploaded copies do not add duplicates; index 1 is
        // the 38.75 reading at 60 s.
        assertEquals(2, restored.size());
        assertEquals(38.75, restored.get(1).getTempInCentigrade(), 0);
        assertEquals(session.getTime() + 60000, restored.get(1).getRecordTime().getTime());
        assertEquals(session, restored.get(1).getSessionStartTime());
        // The alert flags match the user's settings at upload time: high enabled, low not.
        assertTrue(restored.get(1).isHighTempAlertEnable());
        assertFalse(restored.get(1).isLowTempAlertEnable());
        assertEquals(38.5, restored.get(1).getHighTempInCentigrade(), 0);
        assertEquals(35.5, restored.get(1).getLowTempInCentigrade(), 0);
        assertEquals(25.03, restored.get(1).getLocationLatitude(), 0);
        screen.pause().stop().destroy();
    }
}
