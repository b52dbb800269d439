/*
 * Supplies the BleManager that LandscapeReaderAccountFragment reads as userRepository. It takes
 * the value from a single provider passed to the constructor or to the static create factory.
 */
package com.ixmeria.temppal.b1_reader_account.fragments;

import com.ixmeria.temppal.service.BleManager;

/**
 * Injects the members of {@link LandscapeReaderAccountFragment}.
 */
public final class ReaderAccountFragmentInjector implements dagger.MembersInjector<LandscapeReaderAccountFragment> {
    private final javax.inject.Provider<BleManager> userRepositoryProvider;

    @Override
    public void injectMembers(LandscapeReaderAccountFragment o) {
        injectFragment(o);
    }

    public ReaderAccountFragmentInjector(javax.inject.Provider<BleManager> userRepositoryProvider) {

        this.userRepositoryProvider = userRepositoryProvider;
    }

    public static dagger.MembersInjector<LandscapeReaderAccountFragment> create(javax.inject.Provider<BleManager> userRepositoryProvider) {
        return new ReaderAccountFragmentInjector(userRepositoryProvider);
    }

    public void injectFragment(LandscapeReaderAccountFragment fragment) {
        if (fragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Runs at every injection, so each fragment gets whatever the provider returns at that
        // moment; the field must stay non-private for this direct assignment.
        fragment.userRepository = userRepositoryProvider.get();
    }
}
