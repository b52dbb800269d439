/*
 * Subclasses call scan, override onScanResult to list devices, and call pair on the one the user
 * picks. Everything else arrives as TimestampedData on the shared event bus, where the timestamp
 * field carries the event kind rather than a time. The address saved in pair ties the bus events
 * back to this screen. The wrapper saved on the connect event gates the finishing event, so a
 * services event that comes first is ignored.
 */
package com.ixmeria.temppal.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;
import com.ixmeria.temppal.service.RealmDataStore;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the pairing screens, opened for result with INTENT_USER_LOGIN_NAME_KEY: scans for
 * thermometers (BUS 1002 results go to onScanResult), connects the one chosen, binds the
 * connection to that user and the user's detection interval once connected (BUS 1000) and
 * returns RESULT_OK with CONNECTED_USER_NAME once its services are discovered (BUS 1003).
 */
public class BleActivity extends BaseActivity {
    @Inject
    protected BleManager bluetoothManager;
    @Inject
    protected LocationTracker locationManager;

    /**
     * Holds the bus subscription so onDestroy can drop it; otherwise the bus would keep calling
     * into a destroyed activity.
     */
    private final CompositeSubscription bleEvents = new CompositeSubscription();
    private String pairingAddress;
    private BluetoothGattWrapper pairing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed in onCreate, before any scan can start, and delivered on the main thread
        // because the handlers show and finish UI.
        bleEvents.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {
                        onBleEvent(event);
                    }
                }));
    }

    /** Turns Bluetooth on and scans for the given number of seconds. */
    protected void scan(int seconds) {
        if (!bluetoothManager.isBluetoothEnabled()) {
            bluetoothManager.enableBluetooth();
        }
        bluetoothManager.setScanTimeout(seconds);
        bluetoothManager.startScan();
    }

    protected void onScanResult(BleManager.DeviceScanResult result) {
    }

    /** Stops the scan and connects the device, showing the progress. */
    protected void pair(BluetoothDevice device) {
        bluetoothManager.stopScan();
        // Events 1000 and 1003 are matched against this address, so connections of other devices
        // are ignored.
        pairingAddress = device.getAddress();
        progressDialog.setMessage(getString(R.string.BLUETOOTH_PAIRING_CONNECTING));
        progressDialog.show();
        bluetoothManager.connectDevice(device);
    }

    private void onBleEvent(TimestampedData event) {
        // getData is cast according to the kind, so a payload of another type under a known kind
        // throws ClassCastException.
        if (event.getTimestamp() == 1002L) {
            onScanResult((BleManager.DeviceScanResult) event.getData());
        } else if (event.getTimestamp() == 1000L
                && ((BluetoothGattWrapper) event.getData()).getMacAddress().equals(pairingAddress)) {
            pairing = (BluetoothGattWrapper) event.getData();
            // The user comes from the launching intent, and the store lookup on the next line
            // calls getScenarioMode directly on its result, so a user with that login name is
            // expected to exist.
            pairing.setUserLoginName(getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY"));
            pairing.setScenarioMode(RealmDataStore.INSTANCE.getUserByLoginName(pairing.getUserLoginName()).getScenarioMode());
        } else if (event.getTimestamp() == 1003L && pairing != null
                && ((BluetoothGatt) event.getData()).getDevice().getAddress().equals(pairingAddress)) {
            // Returns the login name attached on event 1000, which tells the caller whose device
            // was connected.
            setResult(RESULT_OK, new Intent().putExtra("CONNECTED_USER_NAME", pairing.getUserLoginName()));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes first, so no bus handler runs during teardown; the dialog is dismissed so
        // it does not outlive the activity's window.
        bleEvents.unsubscribe();
        if (bluetoothManager.isScanning()) bluetoothManager.stopScan();
        progressDialog.dismiss();
        locationManager.stop();
        super.onDestroy();
    }
}
