/*
 * Dagger members injector that fills BleActivity's two fields from providers, calling get() on
 * each at injection time. The component obtains it through create, and injectMembers rejects null,
 * then sets bluetoothManager and then locationManager. The static methods take the instance and
 * the provider, so they can be called without an injector object.
 */
package com.ixmeria.temppal.activity;

import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Injects BleActivity; the static helpers let the subclasses' injectors set the same fields.
 */
public final class BleActivityMembersInjector implements MembersInjector<BleActivity> {

    private final Provider<BleManager> bleManagerProvider;

    private final Provider<LocationTracker> locationTrackerProvider;

    public BleActivityMembersInjector(Provider<BleManager> bleManagerProvider,
                                      Provider<LocationTracker> locationTrackerProvider) {
        this.bleManagerProvider = bleManagerProvider;
        this.locationTrackerProvider = locationTrackerProvider;
    }

    public static MembersInjector<BleActivity> create(Provider<BleManager> bleManagerProvider,
                                                     Provider<LocationTracker> locationTrackerProvider) {
        return new BleActivityMembersInjector(bleManagerProvider, locationTrackerProvider);
    }

    @Override
    public void injectMembers(BleActivity instance) {
        // Fails early with a message naming the cause, instead of the bare NullPointerException
        // the field assignment would raise.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        injectBluetoothManager(instance, bleManagerProvider);
        injectLocationManager(instance, locationTrackerProvider);
    }

    public static void injectBluetoothManager(BleActivity instance, Provider<BleManager> bleManagerProvider) {
        // Each injection asks the provider again; whether it returns a shared object depends on
        // the provider's scope.
        instance.bluetoothManager = bleManagerProvider.get();
    }

    public static void injectLocationManager(BleActivity instance, Provider<LocationTracker> locationTrackerProvider) {
        instance.locationManager = locationTrackerProvider.get();
    }
}
