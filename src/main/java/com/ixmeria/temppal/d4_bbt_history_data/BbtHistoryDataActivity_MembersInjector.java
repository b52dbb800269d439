/*
 * Fills the history activity's reader field. injectMembers assigns a fresh AppPreferences from the
 * stored provider on each call, and a null activity is rejected with NullPointerException before
 * the provider is asked.
 */
package com.ixmeria.temppal.d4_bbt_history_data;

import com.ixmeria.temppal.service.AppPreferences;

public final class BbtHistoryDataActivity_MembersInjector implements dagger.MembersInjector<BbtHistoryDataActivity> {
    private final javax.inject.Provider<AppPreferences> readerProvider;

    public BbtHistoryDataActivity_MembersInjector(javax.inject.Provider<AppPreferences> readerProvider) {
        this.readerProvider = readerProvider;
    }

    public static dagger.MembersInjector<BbtHistoryDataActivity> create(javax.inject.Provider<AppPreferences> readerProvider) {
        return new BbtHistoryDataActivity_MembersInjector(readerProvider);
    }

    public void injectMembers(BbtHistoryDataActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.reader = readerProvider.get();
    }
}
