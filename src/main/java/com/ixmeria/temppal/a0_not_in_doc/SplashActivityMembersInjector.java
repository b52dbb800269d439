/*
 * Sets the prefs field of a SplashActivity from one AppPreferences provider; injectMembers only
 * forwards to injectSplashActivity, which rejects null and then calls get() once.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import com.ixmeria.temppal.service.AppPreferences;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class SplashActivityMembersInjector implements MembersInjector<SplashActivity> {

    private final Provider<AppPreferences> componentProvider;

    public SplashActivityMembersInjector(Provider<AppPreferences> componentProvider) {
        this.componentProvider = componentProvider;
    }

    /**
     * Static factory matching the constructor; nothing is fetched until an activity is injected.
     */
    public static MembersInjector<SplashActivity> create(Provider<AppPreferences> componentProvider) {
        return new SplashActivityMembersInjector(componentProvider);
    }

    @Override
    public void injectMembers(SplashActivity instance) {
        injectSplashActivity(instance);
    }

    public void injectSplashActivity(SplashActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // One get() per injection call; the value comes from the provider when the activity is
        // injected.
        instance.prefs = componentProvider.get();
    }

}
