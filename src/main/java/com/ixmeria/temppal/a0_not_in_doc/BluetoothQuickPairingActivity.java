package com.ixmeria.temppal.a0_not_in_doc;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BleActivity;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.service.BleManager;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Quick pairing: scans for SCAN_SECONDS, connects the nearest thermometer (strongest signal),
 * binds the connection to the user it was opened for and returns RESULT_OK with
 * CONNECTED_USER_NAME once its services are discovered.
 */
public class BluetoothQuickPairingActivity extends BleActivity {
    static final int SCAN_SECONDS = 3;

    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private String userLoginName;
    private BleManager.DeviceScanResult nearest;
    private BluetoothGattWrapper pairing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getAppComponent().inject(this);
        userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");

        progressDialog.setMessage(getString(R.string.BLUETOOTH_PAIRING_SCANNING));
        progressDialog.setCancelable(false);
        progressDialog.show();

        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {
                        onBleEvent(event);
                    }
                }));

        if (!bluetoothManager.isBluetoothEnabled()) {
            bluetoothManager.enableBluetooth();
        }
        bluetoothManager.setScanTimeout(SCAN_SECONDS);
        bluetoothManager.startScan();
        subscriptions.add(Observable.timer(SCAN_SECONDS, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        connectNearest();
                    }
                }));
    }

    private void onBleEvent(TimestampedData event) {
        if (event.getTimestamp() == 1002L) {
            BleManager.DeviceScanResult result = (BleManager.DeviceScanResult) event.getData();
            if (nearest == null || result.getRssi() > nearest.getRssi()) nearest = result;
        } else if (event.getTimestamp() == 1000L && nearest != null
                && ((BluetoothGattWrapper) event.getData()).getMacAddress().equals(nearest.getDevice().getAddress())) {
            pairing = (BluetoothGattWrapper) event.getData();
            pairing.setUserLoginName(userLoginName);
        } else if (event.getTimestamp() == 1003L && pairing != null
                && ((BluetoothGatt) event.getData()).getDevice().getAddress().equals(pairing.getMacAddress())) {
            setResult(RESULT_OK, new Intent().putExtra("CONNECTED_USER_NAME", userLoginName));
            finish();
        }
    }

    private void connectNearest() {
        bluetoothManager.stopScan();
        if (nearest == null) {
            Toast.makeText(this, R.string.BLUETOOTH_PAIRING_NOT_FOUND, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        progressDialog.setMessage(getString(R.string.BLUETOOTH_PAIRING_CONNECTING));
        bluetoothManager.connectDevice(nearest.getDevice());
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        if (bluetoothManager.isScanning()) bluetoothManager.stopScan();
        progressDialog.dismiss();
        super.onDestroy();
    }
}
