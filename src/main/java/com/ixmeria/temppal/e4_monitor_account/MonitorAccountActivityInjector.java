/*
 * Dagger members injector for MonitorAccountActivity: it holds a provider of
 * TemperatureAlertManager and, for each injection, writes the provider's result into the
 * activity's notifier field.
 */
package com.ixmeria.temppal.e4_monitor_account;

public final class MonitorAccountActivityInjector implements dagger.MembersInjector<com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivity> {
  private final javax.inject.Provider<com.ixmeria.temppal.service.TemperatureAlertManager> provider;

  public MonitorAccountActivityInjector(javax.inject.Provider<com.ixmeria.temppal.service.TemperatureAlertManager> provider) {
    this.provider = provider;
  }

  public static dagger.MembersInjector<com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivity> create(
      javax.inject.Provider<com.ixmeria.temppal.service.TemperatureAlertManager> provider) {
    return new MonitorAccountActivityInjector(provider);
  }

  @Override
  public void injectMembers(com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivity instance) {
    injectActivity(instance);
  }

  public void injectActivity(com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivity instance) {
    // The null check runs first, so provider.get() is never called for a missing target.
    if (instance == null) {
      throw new java.lang.NullPointerException("Cannot inject members into a null reference");
    }
    instance.notifier = provider.get();
  }
}
