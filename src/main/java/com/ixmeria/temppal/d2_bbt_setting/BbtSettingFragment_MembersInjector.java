/*
 * Dagger members injector that assigns BbtSettingFragment's session and deviceManager fields from
 * the two providers passed to create or the constructor.
 */
package com.ixmeria.temppal.d2_bbt_setting;

import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;

public final class BbtSettingFragment_MembersInjector implements dagger.MembersInjector<BbtSettingFragment> {
  private final javax.inject.Provider<AppPreferences> sessionProvider;
  private final javax.inject.Provider<BleManager> deviceManagerProvider;

  public BbtSettingFragment_MembersInjector(javax.inject.Provider<AppPreferences> sessionProvider, javax.inject.Provider<BleManager> deviceManagerProvider) {
    this.sessionProvider = sessionProvider;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static dagger.MembersInjector<BbtSettingFragment> create(javax.inject.Provider<AppPreferences> sessionProvider, javax.inject.Provider<BleManager> deviceManagerProvider) {
    return new BbtSettingFragment_MembersInjector(sessionProvider, deviceManagerProvider);
  }

  @Override
  public void injectMembers(BbtSettingFragment instance) {
    // Rejects a null fragment with a NullPointerException before either provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks both providers again; whether a new or a shared object comes back depends on
    // their bindings.
    instance.session = sessionProvider.get();
    instance.deviceManager = deviceManagerProvider.get();
  }
}
