/*
 * Sets an ImagePagerView's alert-manager field from the stored provider on each injectMembers
 * call, after rejecting a null target with a NullPointerException; create is a static factory
 * returning a new injector.
 */
package com.ixmeria.temppal.b1_reader_account.pager;

import com.ixmeria.temppal.service.TemperatureAlertManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ImagePagerInjector implements MembersInjector<ImagePagerView> {
  private final Provider<TemperatureAlertManager> alertNotifierProvider;

  public ImagePagerInjector(Provider<TemperatureAlertManager> alertNotifierProvider) {
    this.alertNotifierProvider = alertNotifierProvider;
  }

  public static MembersInjector<ImagePagerView> create(Provider<TemperatureAlertManager> alertNotifierProvider) {
    return new ImagePagerInjector(alertNotifierProvider);
  }

  @Override
  public void injectMembers(ImagePagerView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.alertNotifier = alertNotifierProvider.get();
  }
}
