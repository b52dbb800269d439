package com.ixmeria.temppal.activity;

import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;

import javax.inject.Inject;

/**
 * Base of the pairing screens: the injected thermometer connections and location tracking.
 */
public class BleActivity extends BaseActivity {
    @Inject
    protected BleManager bluetoothManager;
    @Inject
    protected LocationTracker locationManager;
}
