/*
 * Dagger factory that supplies AppPreferences by calling PreferencesModule.providePreferences on
 * every get.
 */
package com.ixmeria.temppal.module;

import com.ixmeria.temppal.service.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PreferencesFactory implements Factory<AppPreferences> {
  private final PreferencesModule module;

  public PreferencesFactory(PreferencesModule module) {
    this.module = module;
  }

  @Override
  public AppPreferences get() {
    // Each call returns a new wrapper; a null from the module throws with this message.
    return Preconditions.checkNotNull(module.providePreferences(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppPreferences> create(PreferencesModule module) {
    return new PreferencesFactory(module);
  }
}
