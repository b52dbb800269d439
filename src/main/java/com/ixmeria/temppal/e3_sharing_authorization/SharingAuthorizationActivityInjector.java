/*
 * Dagger members injector for SharingAuthorizationActivity: it keeps one provider of
 * AppPreferences and, on every injection, asks that provider for an instance and assigns it to the
 * activity's accessTokenProvider field.
 */
package com.ixmeria.temppal.e3_sharing_authorization;

public final class SharingAuthorizationActivityInjector implements dagger.MembersInjector<com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivity> {
  private final javax.inject.Provider<com.ixmeria.temppal.service.AppPreferences> provider;

  public SharingAuthorizationActivityInjector(javax.inject.Provider<com.ixmeria.temppal.service.AppPreferences> provider) {
    this.provider = provider;
  }

  public static dagger.MembersInjector<com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivity> create(
      javax.inject.Provider<com.ixmeria.temppal.service.AppPreferences> provider) {
    return new SharingAuthorizationActivityInjector(provider);
  }

  @Override
  public void injectMembers(com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivity instance) {
    injectActivity(instance);
  }

  public void injectActivity(com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivity instance) {
    // A null activity is rejected with a NullPointerException before the provider is consulted, so
    // no instance is requested for nothing.
    if (instance == null) {
      throw new java.lang.NullPointerException("Cannot inject members into a null reference");
    }
    instance.accessTokenProvider = provider.get();
  }
}
