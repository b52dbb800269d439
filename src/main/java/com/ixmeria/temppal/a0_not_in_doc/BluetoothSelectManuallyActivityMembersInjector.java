/*
 * Fills the injected fields of a BluetoothSelectManuallyActivity from two providers, one for
 * BleManager and one for LocationTracker. injectMembers forwards to injectActivityMembers. That
 * method first hands both providers to BleActivityMembersInjector for the inherited fields, then
 * sets the activity's own bluetoothConnector and scanner.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import com.ixmeria.temppal.activity.BleActivityMembersInjector;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BluetoothSelectManuallyActivityMembersInjector implements MembersInjector<BluetoothSelectManuallyActivity> {

    private final Provider<BleManager> connectionManagerProvider;

    private final Provider<LocationTracker> deviceStoreProvider;

    public BluetoothSelectManuallyActivityMembersInjector(Provider<BleManager> connectionManagerProvider,
                                                          Provider<LocationTracker> deviceStoreProvider) {
        this.connectionManagerProvider = connectionManagerProvider;
        this.deviceStoreProvider = deviceStoreProvider;
    }

    /**
     * Static factory equivalent to the constructor; both providers are only stored here and are
     * queried when members are injected.
     */
    public static MembersInjector<BluetoothSelectManuallyActivity> create(Provider<BleManager> connectionManagerProvider,
                                                                         Provider<LocationTracker> deviceStoreProvider) {
        return new BluetoothSelectManuallyActivityMembersInjector(connectionManagerProvider, deviceStoreProvider);
    }

    @Override
    public void injectMembers(BluetoothSelectManuallyActivity instance) {
        injectActivityMembers(instance);
    }

    public void injectActivityMembers(BluetoothSelectManuallyActivity instance) {
        // A null activity fails here, before any provider is queried.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        BleActivityMembersInjector.injectBluetoothManager(instance, connectionManagerProvider);
        BleActivityMembersInjector.injectLocationManager(instance, deviceStoreProvider);
        // Each provider is asked again after the two helper calls, so these two fields get their
        // values from separate get() calls.
        instance.bluetoothConnector = connectionManagerProvider.get();
        instance.scanner = deviceStoreProvider.get();
    }

}
