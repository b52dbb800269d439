/*
 * Fills a LoginActivity's userSession from a provider captured at construction, calling get()
 * afresh on every injection, so whether two activities share one object depends on that provider.
 */
package com.ixmeria.temppal.a2_login;

import com.ixmeria.temppal.service.AppPreferences;

/**
 * Sets LoginActivity.userSession from the given provider; injectMembers only forwards to injectLoginActivity.
 */
public final class LoginActivityMembersInjector implements dagger.MembersInjector<LoginActivity> {
    private final javax.inject.Provider<AppPreferences> userSessionProvider;

    @Override
    public void injectMembers(LoginActivity instance) {
        injectLoginActivity(instance);
    }

    public LoginActivityMembersInjector(javax.inject.Provider<AppPreferences> userSessionProvider) {

        this.userSessionProvider = userSessionProvider;
    }

    public static dagger.MembersInjector<LoginActivity> create(javax.inject.Provider<AppPreferences> userSessionProvider) {
        return new LoginActivityMembersInjector(userSessionProvider);
    }

    public void injectLoginActivity(LoginActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // A null instance is rejected before the provider is touched. With the DoubleCheck-wrapped
        // provider that AppComponentBuilder passes in, every injected activity receives the same
        // object.
        instance.userSession = userSessionProvider.get();
    }

}
