/*
 * Dagger members injector for BbtActivity. It fetches one instance from each provider on every
 * injectMembers call and assigns them to the activity's session and bluetoothManager fields.
 */
package com.ixmeria.temppal.bbt;

import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BbtActivityMembersInjector implements MembersInjector<BbtActivity> {
  private final Provider<AppPreferences> sessionProvider;
  private final Provider<BleManager> bluetoothManagerProvider;

  public BbtActivityMembersInjector(Provider<AppPreferences> sessionProvider, Provider<BleManager> bluetoothManagerProvider) {  
    this.sessionProvider = sessionProvider;
    this.bluetoothManagerProvider = bluetoothManagerProvider;
  }

  public static MembersInjector<BbtActivity> create(Provider<AppPreferences> sessionProvider, Provider<BleManager> bluetoothManagerProvider) {  
      return new BbtActivityMembersInjector(sessionProvider, bluetoothManagerProvider);
  }

  @Override
  public void injectMembers(BbtActivity instance) {  
    // A null activity is rejected with NullPointerException before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.session = sessionProvider.get();
    instance.bluetoothManager = bluetoothManagerProvider.get();
  }

}
