/*
 * Dagger factory that supplies a LocationTracker by delegating to NetworkModule.provideNetwork on
 * every get.
 */
package com.ixmeria.temppal.module;

import com.ixmeria.temppal.service.LocationTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkFactory implements Factory<LocationTracker> {
  private final NetworkModule module;

  public NetworkFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public LocationTracker get() {
    // A new tracker is created on each call; a null result throws here.
    return Preconditions.checkNotNull(module.provideNetwork(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationTracker> create(NetworkModule module) {
    return new NetworkFactory(module);
  }
}
