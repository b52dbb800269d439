/*
 * Gives AccountInfoActivity its AppPreferences through a provider held from construction. create
 * is a static factory for the same object, and injectMembers only forwards to injectActivity.
 */
package com.ixmeria.temppal.b2_account_info;

import com.ixmeria.temppal.service.AppPreferences;

/**
 * Injects the members of {@link AccountInfoActivity}.
 */
public final class AccountInfoActivityInjector implements dagger.MembersInjector<AccountInfoActivity> {
  private final javax.inject.Provider<AppPreferences> bannerProvider;

  @Override
  public void injectMembers(AccountInfoActivity o) {
    // Forwarding keeps the null check in injectActivity for both entry points.
    injectActivity(o);
  }

  public AccountInfoActivityInjector(javax.inject.Provider<AppPreferences> bannerProvider) {

    this.bannerProvider = bannerProvider;
  }

  public static dagger.MembersInjector<AccountInfoActivity> create(javax.inject.Provider<AppPreferences> bannerProvider) {
    return new AccountInfoActivityInjector(bannerProvider);
  }

  /**
   * A null activity throws NullPointerException. Otherwise appPreferences receives the AppPreferences
   * supplied by bannerProvider.
   */
  public void injectActivity(AccountInfoActivity activity) {
    if (activity == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    activity.appPreferences = bannerProvider.get();
  }
}
