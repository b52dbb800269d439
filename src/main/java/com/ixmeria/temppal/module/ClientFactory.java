/*
 * Dagger factory that supplies a TemperatureAlertManager by delegating to ClientModule each time
 * get is called.
 */
package com.ixmeria.temppal.module;

import com.ixmeria.temppal.service.TemperatureAlertManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ClientFactory implements Factory<TemperatureAlertManager> {
  private final ClientModule module;

  public ClientFactory(ClientModule module) {
    this.module = module;
  }

  @Override
  public TemperatureAlertManager get() {
    // Each call builds a fresh instance; a null from the module throws with the given message.
    return Preconditions.checkNotNull(module.provideClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TemperatureAlertManager> create(ClientModule module) {
    return new ClientFactory(module);
  }
}
