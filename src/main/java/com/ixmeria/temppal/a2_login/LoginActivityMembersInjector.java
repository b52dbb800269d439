package com.ixmeria.temppal.a2_login;

import com.ixmeria.temppal.service.AppPreferences;

/**
 * Sets LoginActivity.userSession from the given provider; bh only forwards to injectLoginActivity.
 */
public final class LoginActivityMembersInjector implements b.a_2<LoginActivity> {
    private final javax.a.a_2<AppPreferences> userSessionProvider;

    @Override
    public void bh(LoginActivity instance) {
        injectLoginActivity(instance);
    }

    public LoginActivityMembersInjector(javax.a.a_2<AppPreferences> userSessionProvider) {

        this.userSessionProvider = userSessionProvider;
    }

    public static b.a_2<LoginActivity> create(javax.a.a_2<AppPreferences> userSessionProvider) {
        return new LoginActivityMembersInjector(userSessionProvider);
    }

    public void injectLoginActivity(LoginActivity instance) {
        // Fails with an explicit message instead of on the field write.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // get() is called on every injection, so each instance receives whatever the provider
        // returns at that moment.
        instance.userSession = userSessionProvider.get();
    }

}
