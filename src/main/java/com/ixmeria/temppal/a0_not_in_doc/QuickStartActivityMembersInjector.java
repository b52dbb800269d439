/*
 * Sets the prefs field of a QuickStartActivity from an AppPreferences provider; injectMembers
 * forwards to injectQuickStartActivity, which checks for null and then calls get() once.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import com.ixmeria.temppal.service.AppPreferences;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class QuickStartActivityMembersInjector implements MembersInjector<QuickStartActivity> {

    private final Provider<AppPreferences> componentProvider;

    public QuickStartActivityMembersInjector(Provider<AppPreferences> componentProvider) {
        this.componentProvider = componentProvider;
    }

    /**
     * Static factory that wraps the provider; no value is fetched until injection.
     */
    public static MembersInjector<QuickStartActivity> create(Provider<AppPreferences> componentProvider) {
        return new QuickStartActivityMembersInjector(componentProvider);
    }

    @Override
    public void injectMembers(QuickStartActivity instance) {
        injectQuickStartActivity(instance);
    }

    public void injectQuickStartActivity(QuickStartActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is queried at injection time, not when the injector is built.
        instance.prefs = componentProvider.get();
    }

}
