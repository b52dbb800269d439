/*
 * Dagger members injector for MedicineReminderActivity that assigns its package-private
 * sessionManager field from a single provider.
 */
package com.ixmeria.temppal.c4_medicine_reminder;

import com.ixmeria.temppal.service.AppPreferences;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class MedicineReminderActivity_MembersInjector implements MembersInjector<MedicineReminderActivity> {

    private final Provider<AppPreferences> sessionManagerProvider;

    public MedicineReminderActivity_MembersInjector(Provider<AppPreferences> sessionManagerProvider) {

        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<MedicineReminderActivity> create(Provider<AppPreferences> sessionManagerProvider) {

        return new MedicineReminderActivity_MembersInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(MedicineReminderActivity instance) {
        // A null target is rejected with NullPointerException before the provider is used.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        // A fresh get() call on every injection; the provider's scope decides whether the instance
        // is shared.
        instance.sessionManager = sessionManagerProvider.get();
    }
}
