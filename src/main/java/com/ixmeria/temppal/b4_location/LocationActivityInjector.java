package com.ixmeria.temppal.b4_location;

import com.ixmeria.temppal.service.LocationTracker;

/**
 * Injects the members of {@link LocationActivity}.
 */
public final class LocationActivityInjector implements b.a_2 {
  private final javax.a.a_2<LocationTracker> locationProviderProvider;

  @Override
  public void bh(Object o) {
    // Any object that is not a LocationActivity fails this cast with ClassCastException.
    injectActivity((LocationActivity) o);
  }

  public LocationActivityInjector(javax.a.a_2<LocationTracker> locationProviderProvider) {

    this.locationProviderProvider = locationProviderProvider;
  }

  public static b.a_2<LocationActivity> create(javax.a.a_2<LocationTracker> locationProviderProvider) {
    return new LocationActivityInjector(locationProviderProvider);
  }

  /**
   * A null activity throws NullPointerException. Otherwise locationProvider receives one get()
   * from the provider.
   */
  public void injectActivity(LocationActivity activity) {
    if (activity == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    activity.locationProvider = locationProviderProvider.get();
  }
}
