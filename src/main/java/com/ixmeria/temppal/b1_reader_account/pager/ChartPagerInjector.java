/*
 * Fills a ChartPagerView's reader-lookup and alert fields by calling get on each stored provider,
 * once per injectMembers call; create is a static factory for the same object. A null target is
 * rejected with a NullPointerException before either provider is touched.
 */
package com.ixmeria.temppal.b1_reader_account.pager;

import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.TemperatureAlertManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ChartPagerInjector implements MembersInjector<ChartPagerView> {
  private final Provider<BleManager> gattRepositoryProvider;
  private final Provider<TemperatureAlertManager> alertNotifierProvider;

  public ChartPagerInjector(Provider<BleManager> gattRepositoryProvider, Provider<TemperatureAlertManager> alertNotifierProvider) {
    this.gattRepositoryProvider = gattRepositoryProvider;
    this.alertNotifierProvider = alertNotifierProvider;
  }

  public static MembersInjector<ChartPagerView> create(Provider<BleManager> gattRepositoryProvider, Provider<TemperatureAlertManager> alertNotifierProvider) {
    return new ChartPagerInjector(gattRepositoryProvider, alertNotifierProvider);
  }

  @Override
  public void injectMembers(ChartPagerView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks the providers afresh; whether that returns a shared instance depends on
    // how they were bound.
    instance.gattRepository = gattRepositoryProvider.get();
    instance.alertNotifier = alertNotifierProvider.get();
  }
}
