package com.ixmeria.temppal.b2_account_info;

import com.ixmeria.temppal.service.AppPreferences;

/**
 * Injects the members of {@link AccountInfoActivity}.
 */
public final class AccountInfoActivityInjector implements b.a_2 {
  private final javax.a.a_2<AppPreferences> bannerProvider;

  @Override
  public void bh(Object o) {
    // Any object that is not an AccountInfoActivity fails this cast with ClassCastException.
    injectActivity((AccountInfoActivity) o);
  }

  public AccountInfoActivityInjector(javax.a.a_2<AppPreferences> bannerProvider) {

    this.bannerProvider = bannerProvider;
  }

  public static b.a_2<AccountInfoActivity> create(javax.a.a_2<AppPreferences> bannerProvider) {
    return new AccountInfoActivityInjector(bannerProvider);
  }

  /**
   * A null activity throws NullPointerException. Otherwise userSession receives the AppPreferences
   * supplied by bannerProvider.
   */
  public void injectActivity(AccountInfoActivity activity) {
    if (activity == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    activity.userSession = bannerProvider.get();
  }
}
