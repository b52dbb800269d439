/*
 * Dagger members injector for AlertSettingsFragment. It holds one provider per injected field, and
 * injectMembers assigns a value from each to the fragment's package-private ringtonePlayer and
 * sessionManager fields.
 */
package com.ixmeria.temppal.c3_alert;

import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.TemperatureAlertManager;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class AlertSettingsFragment_MembersInjector implements MembersInjector<AlertSettingsFragment> {

    private final Provider<TemperatureAlertManager> ringtonePlayerProvider;

    private final Provider<AppPreferences> sessionManagerProvider;

    public AlertSettingsFragment_MembersInjector(Provider<TemperatureAlertManager> ringtonePlayerProvider,
                                                 Provider<AppPreferences> sessionManagerProvider) {

        this.ringtonePlayerProvider = ringtonePlayerProvider;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    /**
     * Factory that wraps the two providers in the same order as the constructor.
     */
    public static MembersInjector<AlertSettingsFragment> create(Provider<TemperatureAlertManager> ringtonePlayerProvider,
                                                                Provider<AppPreferences> sessionManagerProvider) {

        return new AlertSettingsFragment_MembersInjector(ringtonePlayerProvider, sessionManagerProvider);
    }

    @Override
    public void injectMembers(AlertSettingsFragment instance) {
        // A null target is rejected before either provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        // Each injection calls get() afresh; whether the same object comes back depends on the
        // provider's scope.
        instance.ringtonePlayer = ringtonePlayerProvider.get();
        instance.sessionManager = sessionManagerProvider.get();
    }
}
