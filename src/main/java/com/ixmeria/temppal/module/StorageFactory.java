/*
 * Dagger factory that supplies a BleManager by delegating to StorageModule.provideStorage on every
 * get.
 */
package com.ixmeria.temppal.module;

import com.ixmeria.temppal.service.BleManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StorageFactory implements Factory<BleManager> {
  private final StorageModule module;

  public StorageFactory(StorageModule module) {
    this.module = module;
  }

  @Override
  public BleManager get() {
    // Each call yields a fresh BleManager; a null result throws here.
    return Preconditions.checkNotNull(module.provideStorage(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BleManager> create(StorageModule module) {
    return new StorageFactory(module);
  }
}
