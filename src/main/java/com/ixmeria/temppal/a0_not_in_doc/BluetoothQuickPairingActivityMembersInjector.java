/*
 * Injects BluetoothQuickPairingActivity by passing its two Providers to the static helpers of
 * BleActivityMembersInjector. injectBluetoothManager gets the BleManager provider and
 * injectLocationManager gets the LocationTracker provider, in that order. The class sets no fields
 * of its own, and a null target throws NullPointerException before either helper runs. create is a
 * static factory that takes the same two providers as the constructor.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import com.ixmeria.temppal.activity.BleActivityMembersInjector;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Injects BluetoothQuickPairingActivity: only the BleActivity fields.
 */
public final class BluetoothQuickPairingActivityMembersInjector implements MembersInjector<BluetoothQuickPairingActivity> {

    private final Provider<BleManager> bleManagerProvider;

    private final Provider<LocationTracker> locationTrackerProvider;

    public BluetoothQuickPairingActivityMembersInjector(Provider<BleManager> bleManagerProvider,
                                                        Provider<LocationTracker> locationTrackerProvider) {
        this.bleManagerProvider = bleManagerProvider;
        this.locationTrackerProvider = locationTrackerProvider;
    }

    public static MembersInjector<BluetoothQuickPairingActivity> create(Provider<BleManager> bleManagerProvider,
                                                                       Provider<LocationTracker> locationTrackerProvider) {
        return new BluetoothQuickPairingActivityMembersInjector(bleManagerProvider, locationTrackerProvider);
    }

    @Override
    public void injectMembers(BluetoothQuickPairingActivity instance) {
        // The check comes before the helpers, so no provider is used for a null target.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The helpers take the providers themselves, not values, so any get() calls happen inside
        // them.
        BleActivityMembersInjector.injectBluetoothManager(instance, bleManagerProvider);
        BleActivityMembersInjector.injectLocationManager(instance, locationTrackerProvider);
    }
}
