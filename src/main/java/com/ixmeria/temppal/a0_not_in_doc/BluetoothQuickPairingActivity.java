/*
 * Pairing without a list: onCreate shows a non-cancelable progress dialog, starts a scan of
 * SCAN_SECONDS, and sets a timer of the same length on the main thread. While the scan runs,
 * onScanResult keeps the result with the highest RSSI. When the timer fires, pairNearest pairs
 * that device, or else stops the scan, shows a not-found toast and closes. onDestroy cancels the
 * timer so that it cannot fire after the screen is gone.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import android.os.Bundle;
import android.widget.Toast;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BleActivity;
import com.ixmeria.temppal.service.BleManager;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Quick pairing: scans for SCAN_SECONDS and pairs the nearest thermometer (strongest signal).
 */
public class BluetoothQuickPairingActivity extends BleActivity {
    /**
     * The same value sets both the scan length and the timer, so both end together.
     */
    static final int SCAN_SECONDS = 3;

    private Subscription scanEnd;
    private BleManager.DeviceScanResult nearest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getAppComponent().inject(this);

        progressDialog.setMessage(getString(R.string.BLUETOOTH_PAIRING_SCANNING));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The scan and the timer start one after the other here, and the timer decides when to
        // pair.
        scan(SCAN_SECONDS);
        // onDestroy unsubscribes this, so it must be assigned in onCreate.
        scanEnd = Observable.timer(SCAN_SECONDS, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        pairNearest();
                    }
                });
    }

    @Override
    protected void onScanResult(BleManager.DeviceScanResult result) {
        // A higher RSSI means a stronger signal, so -50 beats -70; on a tie the result seen first
        // is kept.
        if (nearest == null || result.getRssi() > nearest.getRssi()) nearest = result;
    }

    private void pairNearest() {
        if (nearest == null) {
            // Only this branch stops the scan; pairing is left to pair(), which this code does not
            // stop.
            bluetoothManager.stopScan();
            Toast.makeText(this, R.string.BLUETOOTH_PAIRING_NOT_FOUND, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        pair(nearest.getDevice());
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops a pending timer from calling pairNearest on a destroyed activity.
        scanEnd.unsubscribe();
        super.onDestroy();
    }
}
