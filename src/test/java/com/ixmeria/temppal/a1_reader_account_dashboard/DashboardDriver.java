package com.ixmeria.temppal.a1_reader_account_dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothQuickPairingActivity;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothSelectManuallyActivity;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.thermometer.Thermometer;
import com.ixmeria.temppal.view.TemperatureView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The dashboard as a user drives it: its cards in screen order, and pairing a card's user with a
 * thermometer through the card's Bluetooth icon, the chooser and a pairing screen, whose result
 * goes back to the dashboard.
 */
public final class DashboardDriver {
    public final ActivityController<ReaderAccountDashboardActivity> controller;
    public final ReaderAccountDashboardActivity activity;
    private long lastTap;

    /**
     * Opens the dashboard on a phone whose user granted the storage permission the alerts ask for
     * at start and which has a notification tone that plays.
     */
    public DashboardDriver() {
        Backends.phoneWithATone();
        controller = Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup().visible();
        activity = controller.get();
    }

    /** A user stored in Realm as the login screen leaves it. */
    public static RealmKiiUser localUser(String displayName) {
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName("ble-" + UUID.randomUUID());
        user.setDisplayName(displayName);
        RealmDataStore.INSTANCE.saveUser(user);
        return user;
    }

    /** The card list once the screen has drawn its next frame. */
    public RecyclerView list() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return (RecyclerView) activity.findViewById(R.id.list_view);
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.user_account)).getText().toString());
        }
        return names;
    }

    public View card(String displayName) {
        return list().getChildAt(names().indexOf(displayName));
    }

    public String temperature(String displayName) {
        return ((TemperatureView) card(displayName).findViewById(R.id.temp_view)).getTemp();
    }

    public boolean connected(String displayName) {
        return card(displayName).findViewById(R.id.bluetooth_image).isSelected();
    }

    /** Drags the card by its reorder handle (edit mode) over that many cards, up when negative. */
    public void drag(String displayName, int cards) {
        RecyclerView list = list();
        View card = card(displayName), handle = card.findViewById(R.id.reorder_imageButton);
        int[] origin = new int[2], at = new int[2];
        list.getLocationOnScreen(origin);
        handle.getLocationOnScreen(at);
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int step = 0; step <= 6; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, action, x, y + Math.min(step, 5) * cards * card.getHeight() / 4f, 0));
        }
    }

    /** Taps the card's Bluetooth icon and returns the dialog it opens. */
    public Dialog tapBluetooth(String displayName) throws Exception {
        // the icon ignores a tap within a second of the one before
        final long ready = lastTap + 1100;
        Backends.waitFor(() -> System.currentTimeMillis() >= ready);
        lastTap = System.currentTimeMillis();
        card(displayName).findViewById(R.id.bluetooth_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Quick pairing from the card: the screen connects the nearest thermometer on its own. */
    public ActivityController<BluetoothQuickPairingActivity> pairQuickly(String displayName) throws Exception {
        tapBluetooth(displayName).findViewById(R.id.dialog_first_selection_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        return finish(Robolectric.buildActivity(BluetoothQuickPairingActivity.class, started.intent).setup(), started);
    }

    /** Manual pairing from the card: taps the listed thermometer with this address. */
    public ActivityController<BluetoothSelectManuallyActivity> pairManually(String displayName, String address) throws Exception {
        tapBluetooth(displayName).findViewById(R.id.dialog_second_selection_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        ActivityController<BluetoothSelectManuallyActivity> screen =
                Robolectric.buildActivity(BluetoothSelectManuallyActivity.class, started.intent).setup();
        ListView devices = (ListView) screen.get().findViewById(R.id.device_list_view);
        for (int i = 0; i < devices.getCount(); i++) {
            if (devices.getItemAtPosition(i).toString().endsWith(address)) devices.performItemClick(null, i, i);
        }
        return finish(screen, started);
    }

    private <T extends Activity> ActivityController<T> finish(final ActivityController<T> screen,
                                                            ShadowActivity.IntentForResult started) throws Exception {
        Backends.waitFor(() -> screen.get().isFinishing());
        screen.pause();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        controller.restart().resume();
        screen.stop().destroy();
        return screen;
    }

    /** The text of an alert dialog. */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the app has enabled the thermometer's notifications (8 s after connecting). */
    public static void waitForSamples(Thermometer thermometer) throws Exception {
        Backends.waitFor(thermometer::notifySample);
    }

    /** The thermometer measures celsius and sends that many samples. */
    public static void notify(Thermometer thermometer, double celsius, int samples) {
        thermometer.setTemperature(celsius);
        for (int i = 0; i < samples; i++) thermometer.notifySample();
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
