package com.ixmeria.temppal.d2_bbt_setting;

import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;

/**
 * Fills BbtSettingFragment's session and deviceManager from their providers. This must run before
 * the fragment's onResume.
 */
public final class BbtSettingFragment_MembersInjector implements b.a_2 {
  private final javax.a.a_2<AppPreferences> sessionProvider;
  private final javax.a.a_2<BleManager> deviceManagerProvider;

  public BbtSettingFragment_MembersInjector(javax.a.a_2<AppPreferences> sessionProvider, javax.a.a_2<BleManager> deviceManagerProvider) {
    this.sessionProvider = sessionProvider;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static b.a_2<BbtSettingFragment> create(javax.a.a_2<AppPreferences> sessionProvider, javax.a.a_2<BleManager> deviceManagerProvider) {
    return new BbtSettingFragment_MembersInjector(sessionProvider, deviceManagerProvider);
  }

  @Override
  public void bh(Object instance) {
    // Any instance that is not a BbtSettingFragment throws ClassCastException here.
    injectMembers((BbtSettingFragment) instance);
  }

  public void injectMembers(BbtSettingFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.session = sessionProvider.get();
    instance.deviceManager = deviceManagerProvider.get();
  }
}
