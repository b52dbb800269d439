package com.ixmeria.temppal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.thermometer.Thermometer;

import rx.Subscription;

import static org.robolectric.Shadows.shadowOf;

/**
 * Works the app's preference screens as a user does: taps a row of the screen's list and answers
 * the dialog it opens. pair() connects a thermometer stand-in for a user the way the pairing
 * screens do (BleManager.connectDevice, then the connection is bound to the login name).
 */
public final class PreferenceRows {

    /** Taps the row of the preference with this key; returns the dialog it opened, or null. */
    public static Dialog tap(PreferenceFragment fragment, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return row instanceof DialogPreference ? ((DialogPreference) row).getDialog() : null;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Presses the dialog's positive button. */
    public static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this type in the dialog, e.g. its picker. */
    public static <T extends View> T find(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Installs a thermometer, connects it and binds it to loginName; returns once its information is read. */
    public static Thermometer pair(final BleManager ble, final String address, final String loginName) throws Exception {
        Thermometer thermometer = Thermometer.install(address, "Temp Pal " + address.substring(15), -50);
        Subscription bind = RxEventBus.INSTANCE.observeType(TimestampedData.class).subscribe(event -> {
            if (event.getTimestamp() == 1000L && ((BluetoothGattWrapper) event.getData()).getMacAddress().equals(address)) {
                ((BluetoothGattWrapper) event.getData()).setUserLoginName(loginName);
            }
        });
        ble.connectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        Backends.waitFor(() -> ble.findConnectedWrapper(loginName) != null
                && ble.findConnectedWrapper(loginName).getFirmwareRevision() != null);
        bind.unsubscribe();
        return thermometer;
    }
}
