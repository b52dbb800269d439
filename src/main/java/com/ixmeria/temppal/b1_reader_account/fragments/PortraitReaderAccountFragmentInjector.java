/*
 * Fills five injected fields of PortraitReaderAccountFragment from five providers given at
 * construction. The static create factory builds the same object as the constructor. injectMembers
 * delegates to injectFragment, which rejects a null fragment and then calls each provider's get
 * once per injection.
 */
package com.ixmeria.temppal.b1_reader_account.fragments;

import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.ixmeria.temppal.service.TemperatureSyncManager;

/**
 * Injects the members of {@link PortraitReaderAccountFragment}.
 */
public final class PortraitReaderAccountFragmentInjector implements dagger.MembersInjector<PortraitReaderAccountFragment> {
    private final javax.inject.Provider<AppPreferences> bannerProvider;
    private final javax.inject.Provider<BleManager> userRepositoryProvider;
    private final javax.inject.Provider<TemperatureAlertManager> appPreferencesProvider;
    private final javax.inject.Provider<LocationTracker> locationProviderProvider;
    private final javax.inject.Provider<TemperatureSyncManager> connectivityCheckerProvider;

    @Override
    public void injectMembers(PortraitReaderAccountFragment o) {
        injectFragment(o);
    }

    public PortraitReaderAccountFragmentInjector(javax.inject.Provider<AppPreferences> bannerProvider, javax.inject.Provider<BleManager> userRepositoryProvider, javax.inject.Provider<TemperatureAlertManager> appPreferencesProvider, javax.inject.Provider<LocationTracker> locationProviderProvider, javax.inject.Provider<TemperatureSyncManager> connectivityCheckerProvider) {

        // Each provider supplies the type in its Provider parameter, whatever its name:
        // bannerProvider yields AppPreferences, userRepositoryProvider BleManager,
        // appPreferencesProvider TemperatureAlertManager, locationProviderProvider
        // LocationTracker, connectivityCheckerProvider TemperatureSyncManager.
        this.bannerProvider = bannerProvider;
        this.userRepositoryProvider = userRepositoryProvider;
        this.appPreferencesProvider = appPreferencesProvider;
        this.locationProviderProvider = locationProviderProvider;
        this.connectivityCheckerProvider = connectivityCheckerProvider;
    }

    public static dagger.MembersInjector<PortraitReaderAccountFragment> create(javax.inject.Provider<AppPreferences> bannerProvider, javax.inject.Provider<BleManager> userRepositoryProvider, javax.inject.Provider<TemperatureAlertManager> appPreferencesProvider, javax.inject.Provider<LocationTracker> locationProviderProvider, javax.inject.Provider<TemperatureSyncManager> connectivityCheckerProvider) {
        return new PortraitReaderAccountFragmentInjector(bannerProvider, userRepositoryProvider, appPreferencesProvider, locationProviderProvider, connectivityCheckerProvider);
    }

    public void injectFragment(PortraitReaderAccountFragment fragment) {
        if (fragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Assigns fields directly, so these fields must stay non-private and the fragment must
        // stay in this package. Every injection calls get again, so whether fragments share
        // instances depends on each provider.
        fragment.readerSession = bannerProvider.get();
        fragment.gattRepository = userRepositoryProvider.get();
        fragment.alertHelper = appPreferencesProvider.get();
        fragment.locationHelper = locationProviderProvider.get();
        fragment.recordSaver = connectivityCheckerProvider.get();
    }
}
