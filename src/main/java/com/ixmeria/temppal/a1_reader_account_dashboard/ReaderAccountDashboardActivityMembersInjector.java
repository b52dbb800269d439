/*
 * Fills five fields of a ReaderAccountDashboardActivity, each from its own provider, in one call
 * to injectReaderAccountDashboardActivity reached through injectMembers. The constructor and
 * create take the providers in the same order, and nothing is fetched until injection.
 */
package com.ixmeria.temppal.a1_reader_account_dashboard;

import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.ixmeria.temppal.service.TemperatureSyncManager;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Injects five fields on ReaderAccountDashboardActivity. Provider names do not match the fields
 * they fill: componentProvider fills appPreferences, readerAccountRepositoryProvider fills temperatureAlertManager,
 * deviceStoreProvider fills locationTracker, connectionManagerProvider fills bluetoothManager,
 * alertRepositoryProvider fills temperatureSyncManager.
 */
public final class ReaderAccountDashboardActivityMembersInjector implements MembersInjector<ReaderAccountDashboardActivity> {

    /**
     * All five providers are final, set once in the constructor, and reused for every activity
     * this injector fills.
     */
    private final Provider<AppPreferences> componentProvider;

    private final Provider<TemperatureAlertManager> readerAccountRepositoryProvider;

    private final Provider<LocationTracker> deviceStoreProvider;

    private final Provider<BleManager> connectionManagerProvider;

    private final Provider<TemperatureSyncManager> alertRepositoryProvider;

    /**
     * Each parameter has a distinct Provider type, so passing them in the wrong order fails to
     * compile rather than filling the wrong field.
     */
    public ReaderAccountDashboardActivityMembersInjector(Provider<AppPreferences> componentProvider,
                                                         Provider<TemperatureAlertManager> readerAccountRepositoryProvider,
                                                         Provider<LocationTracker> deviceStoreProvider, Provider<BleManager> connectionManagerProvider,
                                                         Provider<TemperatureSyncManager> alertRepositoryProvider) {
        this.componentProvider = componentProvider;
        this.readerAccountRepositoryProvider = readerAccountRepositoryProvider;
        this.deviceStoreProvider = deviceStoreProvider;
        this.connectionManagerProvider = connectionManagerProvider;
        this.alertRepositoryProvider = alertRepositoryProvider;
    }

    /**
     * Static factory with the same parameter order as the constructor.
     */
    public static MembersInjector<ReaderAccountDashboardActivity> create(Provider<AppPreferences> componentProvider,
                                                                         Provider<TemperatureAlertManager> readerAccountRepositoryProvider,
                                                                         Provider<LocationTracker> deviceStoreProvider,
                                                                         Provider<BleManager> connectionManagerProvider,
                                                                         Provider<TemperatureSyncManager> alertRepositoryProvider) {
        return new ReaderAccountDashboardActivityMembersInjector(componentProvider, readerAccountRepositoryProvider,
                deviceStoreProvider, connectionManagerProvider, alertRepositoryProvider);
    }

    @Override
    public void injectMembers(ReaderAccountDashboardActivity instance) {
        injectReaderAccountDashboardActivity(instance);
    }

    public void injectReaderAccountDashboardActivity(ReaderAccountDashboardActivity instance) {
        // A null activity throws NullPointerException before any of the five get() calls, so no
        // provider is queried.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Fields are set in a fixed order, one get() per provider per call; if a provider throws,
        // the fields after it stay as they were.
        instance.appPreferences = componentProvider.get();
        instance.temperatureAlertManager = readerAccountRepositoryProvider.get();
        instance.locationTracker = deviceStoreProvider.get();
        instance.bluetoothManager = connectionManagerProvider.get();
        instance.temperatureSyncManager = alertRepositoryProvider.get();
    }

}
