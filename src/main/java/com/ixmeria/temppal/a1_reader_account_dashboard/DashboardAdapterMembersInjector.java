/*
 * Supplies the connectionManager field of a DashboardAdapter from a BleManager provider;
 * injectMembers forwards to injectDashboardAdapter.
 */
package com.ixmeria.temppal.a1_reader_account_dashboard;

import com.ixmeria.temppal.service.BleManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class DashboardAdapterMembersInjector implements MembersInjector<DashboardAdapter> {

    private final Provider<BleManager> connectionManagerProvider;

    public DashboardAdapterMembersInjector(Provider<BleManager> connectionManagerProvider) {
        this.connectionManagerProvider = connectionManagerProvider;
    }

    public static MembersInjector<DashboardAdapter> create(Provider<BleManager> connectionManagerProvider) {
        return new DashboardAdapterMembersInjector(connectionManagerProvider);
    }

    @Override
    public void injectMembers(DashboardAdapter instance) {
        injectDashboardAdapter(instance);
    }

    public void injectDashboardAdapter(DashboardAdapter instance) {
        // Null is rejected before the provider is touched.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // bindItem and every click handler in DashboardAdapter dereference connectionManager, so
        // injection must finish before the adapter binds its first row.
        instance.connectionManager = connectionManagerProvider.get();
    }

}
