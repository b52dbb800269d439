/*
 * Manual pairing: onCreate sets the layout, injects the fields, binds an empty list adapter to the
 * device list and starts a scan of SCAN_SECONDS. Each new scan result is added both to the results
 * list and to the adapter as "name, newline, address", and results with a device address already
 * listed are dropped. Tapping a row pairs the device at the same position in results.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BleActivity;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual selection: lists the thermometers the scan finds and pairs the one tapped.
 */
public class BluetoothSelectManuallyActivity extends BleActivity {
    /** BleManager's own default; quick pairing leaves its shorter timeout set. */
    static final int SCAN_SECONDS = 60;

    BleManager bluetoothConnector;
    LocationTracker scanner;

    /**
     * Kept in step with the adapter by index: onScanResult adds to both, and nowhere else does.
     */
    private final List<BleManager.DeviceScanResult> results = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_select_manually);
        MyApp.getAppComponent().inject(this);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView deviceList = (ListView) findViewById(R.id.device_list_view);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes results directly, which works only because the adapter and the
                // list are filled in the same order.
                pair(results.get(position).getDevice());
            }
        });

        // Scanning starts after the adapter is bound, so the first result already has a list to go
        // into.
        scan(SCAN_SECONDS);
    }

    @Override
    protected void onScanResult(BleManager.DeviceScanResult result) {
        // Results are matched by device address, not name, so two thermometers with the same name
        // both appear; the search is linear over the results found so far.
        for (BleManager.DeviceScanResult known : results) {
            if (known.getDevice().getAddress().equals(result.getDevice().getAddress())) return;
        }
        results.add(result);
        // The row shows the name above the address, and the row's index matches the one just added
        // to results.
        adapter.add(result.getDevice().getName() + "\n" + result.getDevice().getAddress());
    }
}
