/*
 * Fills SettingFragment's three service fields from their providers. The constructor or create
 * keeps one provider per field, and injectMembers calls get on each and assigns the result
 * straight to the fragment's package-private fields. It must run before the fragment uses those
 * services. A null fragment is rejected with NullPointerException before any provider is touched.
 */
package com.ixmeria.temppal.c2_setting;

import dagger.MembersInjector;

import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.TemperatureSyncManager;

import javax.inject.Provider;

public final class SettingFragmentInjector implements MembersInjector<SettingFragment> {
    private final Provider<AppPreferences> readerSessionProvider;
      private final Provider<BleManager> wrapperStoreProvider;
      private final Provider<TemperatureSyncManager> cloudManagerProvider;

  public SettingFragmentInjector(
        Provider<AppPreferences> readerSessionProvider, Provider<BleManager> wrapperStoreProvider, Provider<TemperatureSyncManager> cloudManagerProvider) {
    this.readerSessionProvider = readerSessionProvider;
    this.wrapperStoreProvider = wrapperStoreProvider;
    this.cloudManagerProvider = cloudManagerProvider;
  }

  public static MembersInjector<SettingFragment> create(
        Provider<AppPreferences> readerSessionProvider, Provider<BleManager> wrapperStoreProvider, Provider<TemperatureSyncManager> cloudManagerProvider) {  return new SettingFragmentInjector(readerSessionProvider, wrapperStoreProvider, cloudManagerProvider);
  }

  @Override
  public void injectMembers(SettingFragment instance) {  if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called anew on each injection, so whether fragments share an instance depends on how
    // each provider is scoped.
    instance.readerSession = readerSessionProvider.get();
    instance.wrapperStore = wrapperStoreProvider.get();
    instance.cloudManager = cloudManagerProvider.get();
  }
}
