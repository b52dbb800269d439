/*
 * Fills a ReminderSettingsFragment's injected AppPreferences field, taking the value from the
 * given provider each time members are injected.
 */
package com.ixmeria.temppal.c4_medicine_reminder;

import com.ixmeria.temppal.service.AppPreferences;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ReminderSettingsFragment_MembersInjector implements MembersInjector<ReminderSettingsFragment> {
  private final Provider<AppPreferences> sessionProvider;

  public ReminderSettingsFragment_MembersInjector(Provider<AppPreferences> sessionProvider) {  
    this.sessionProvider = sessionProvider;
  }

  @Override
  public void injectMembers(ReminderSettingsFragment instance) {  
    // A null fragment is rejected with NullPointerException before the field is assigned.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Assigns the package-visible sessionManager field directly, which needs this class to be in
    // the fragment's package.
    instance.sessionManager = sessionProvider.get();
  }

  public static MembersInjector<ReminderSettingsFragment> create(
        Provider<AppPreferences> sessionProvider) {  
    return new ReminderSettingsFragment_MembersInjector(sessionProvider);
  }
}
