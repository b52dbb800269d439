/*
 * Assigns a BleManager from a Provider to the deviceRepository field of a WeeTagInfoFragment,
 * calling the provider once per injectMembers call.
 */
package com.ixmeria.temppal.c5_weetag_info;

import com.ixmeria.temppal.service.BleManager;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class WeeTagInfoFragmentMembersInjector implements MembersInjector<WeeTagInfoFragment> {
  private final Provider<BleManager> deviceRepositoryProvider;

  public WeeTagInfoFragmentMembersInjector(Provider<BleManager> deviceRepositoryProvider) {  
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  public static MembersInjector<WeeTagInfoFragment> create(Provider<BleManager> deviceRepositoryProvider) {  
      return new WeeTagInfoFragmentMembersInjector(deviceRepositoryProvider);
  }

  @Override
  public void injectMembers(WeeTagInfoFragment instance) {  
    // A null target is rejected with NullPointerException before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.deviceRepository = deviceRepositoryProvider.get();
  }
}
