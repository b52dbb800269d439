/*
 * Dagger factory that supplies a TemperatureSyncManager by calling
 * FormatterModule.provideFormatter on every get, so no instance is reused.
 */
package com.ixmeria.temppal.module;

import com.ixmeria.temppal.service.TemperatureSyncManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FormatterFactory implements Factory<TemperatureSyncManager> {
  private final FormatterModule module;

  public FormatterFactory(FormatterModule module) {
    this.module = module;
  }

  @Override
  public TemperatureSyncManager get() {
    // A null from the module would throw here with the given message.
    return Preconditions.checkNotNull(module.provideFormatter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TemperatureSyncManager> create(FormatterModule module) {
    return new FormatterFactory(module);
  }
}
