/*
 * Assigns a LocationTracker from one provider to LocationActivity's locationProvider field. create
 * is a static factory for the constructor, and injectMembers forwards to injectActivity, which
 * throws NullPointerException for a null activity before calling the provider.
 */
package com.ixmeria.temppal.b4_location;

import com.ixmeria.temppal.service.LocationTracker;

/**
 * Injects the members of {@link LocationActivity}.
 */
public final class LocationActivityInjector implements dagger.MembersInjector<LocationActivity> {
  private final javax.inject.Provider<LocationTracker> locationProviderProvider;

  @Override
  public void injectMembers(LocationActivity o) {
    injectActivity(o);
  }

  public LocationActivityInjector(javax.inject.Provider<LocationTracker> locationProviderProvider) {

    this.locationProviderProvider = locationProviderProvider;
  }

  public static dagger.MembersInjector<LocationActivity> create(javax.inject.Provider<LocationTracker> locationProviderProvider) {
    return new LocationActivityInjector(locationProviderProvider);
  }

  public void injectActivity(LocationActivity activity) {
    if (activity == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Direct field access requires locationProvider to stay non-private.
    activity.locationProvider = locationProviderProvider.get();
  }
}
