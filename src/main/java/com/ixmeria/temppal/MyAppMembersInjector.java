/*
 * Fills MyApp's fields from the Providers handed to it at creation, calling get() on each at
 * injection time. The BleManager field is assigned before the AppPreferences field. A null target
 * throws NullPointerException before any provider is used.
 */
package com.ixmeria.temppal;

import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Injects MyApp: the one BleManager (its reconnect loop starts with the app) and AppPreferences.
 */
public final class MyAppMembersInjector implements MembersInjector<MyApp> {

    private final Provider<BleManager> bleManagerProvider;

    private final Provider<AppPreferences> appPreferencesProvider;

    public MyAppMembersInjector(Provider<BleManager> bleManagerProvider, Provider<AppPreferences> appPreferencesProvider) {
        this.bleManagerProvider = bleManagerProvider;
        this.appPreferencesProvider = appPreferencesProvider;
    }

    public static MembersInjector<MyApp> create(Provider<BleManager> bleManagerProvider, Provider<AppPreferences> appPreferencesProvider) {
        return new MyAppMembersInjector(bleManagerProvider, appPreferencesProvider);
    }

    @Override
    public void injectMembers(MyApp instance) {
        // The check comes before any Provider.get(), so a null target never triggers provider
        // work.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Each injection calls get() again, so whether the instance is shared depends on the
        // provider's scope.
        instance.bleManager = bleManagerProvider.get();
        instance.appPreferences = appPreferencesProvider.get();
    }
}
