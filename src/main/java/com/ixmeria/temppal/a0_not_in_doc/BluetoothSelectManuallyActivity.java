package com.ixmeria.temppal.a0_not_in_doc;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BleActivity;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Manual selection: lists the thermometers the scan finds; the one tapped is connected, bound to
 * the user the screen was opened for, and RESULT_OK with CONNECTED_USER_NAME is returned once its
 * services are discovered.
 */
public class BluetoothSelectManuallyActivity extends BleActivity {
    /** BleManager's own default; quick pairing leaves its shorter timeout set. */
    static final int SCAN_SECONDS = 60;

    BleManager bluetoothConnector;
    LocationTracker scanner;

    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final List<BleManager.DeviceScanResult> results = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String userLoginName;
    private String selectedAddress;
    private BluetoothGattWrapper pairing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_select_manually);
        MyApp.getAppComponent().inject(this);
        userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView deviceList = (ListView) findViewById(R.id.device_list_view);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bluetoothConnector.stopScan();
                selectedAddress = results.get(position).getDevice().getAddress();
                progressDialog.setMessage(getString(R.string.BLUETOOTH_PAIRING_CONNECTING));
                progressDialog.show();
                bluetoothConnector.connectDevice(results.get(position).getDevice());
            }
        });

        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {
                        onBleEvent(event);
                    }
                }));

        if (!bluetoothConnector.isBluetoothEnabled()) {
            bluetoothConnector.enableBluetooth();
        }
        bluetoothConnector.setScanTimeout(SCAN_SECONDS);
        bluetoothConnector.startScan();
    }

    private void onBleEvent(TimestampedData event) {
        if (event.getTimestamp() == 1002L) {
            BleManager.DeviceScanResult result = (BleManager.DeviceScanResult) event.getData();
            for (BleManager.DeviceScanResult known : results) {
                if (known.getDevice().getAddress().equals(result.getDevice().getAddress())) return;
            }
            results.add(result);
            adapter.add(result.getDevice().getName() + "\n" + result.getDevice().getAddress());
        } else if (event.getTimestamp() == 1000L
                && ((BluetoothGattWrapper) event.getData()).getMacAddress().equals(selectedAddress)) {
            pairing = (BluetoothGattWrapper) event.getData();
            pairing.setUserLoginName(userLoginName);
        } else if (event.getTimestamp() == 1003L && pairing != null
                && ((BluetoothGatt) event.getData()).getDevice().getAddress().equals(selectedAddress)) {
            setResult(RESULT_OK, new Intent().putExtra("CONNECTED_USER_NAME", userLoginName));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        if (bluetoothConnector.isScanning()) bluetoothConnector.stopScan();
        progressDialog.dismiss();
        super.onDestroy();
    }
}
