/*
 * Fills the alertManager field of a CloudMonitorActivity from a Dagger Provider: the constructor
 * or create stores the provider, and each injectMembers call takes one TemperatureAlertManager
 * from it and assigns it, throwing NullPointerException for a null target.
 */
package com.ixmeria.temppal.e2_cloud_monitor;

import com.ixmeria.temppal.service.TemperatureAlertManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class CloudMonitorActivityMembersInjector implements MembersInjector<CloudMonitorActivity> {
    private final Provider<TemperatureAlertManager> provider;

    public CloudMonitorActivityMembersInjector(Provider<TemperatureAlertManager> alertManagerProvider) {
        provider = alertManagerProvider;
    }

    public static MembersInjector<CloudMonitorActivity> create(Provider<TemperatureAlertManager> alertManagerProvider) {
        return new CloudMonitorActivityMembersInjector(alertManagerProvider);
    }

    @Override
    public void injectMembers(CloudMonitorActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // provider.get() runs on every injection, so whether two activities share one manager
            // depends on how the supplied provider is scoped.
            instance.alertManager = provider.get();
        }
    }
}
