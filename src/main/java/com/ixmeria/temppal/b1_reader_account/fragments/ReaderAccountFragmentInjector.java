package com.ixmeria.temppal.b1_reader_account.fragments;

import com.ixmeria.temppal.service.BleManager;

/**
 * Injects the members of {@link LandscapeReaderAccountFragment}.
 */
public final class ReaderAccountFragmentInjector implements b.a_2 {
    /**
     * This provider is called once per injection, so each fragment gets whatever get() returns at
     * that moment.
     */
    private final javax.a.a_2<BleManager> userRepositoryProvider;

    @Override
    public void bh(Object o) {
        // Any object that is not a LandscapeReaderAccountFragment fails this cast with
        // ClassCastException.
        injectFragment((LandscapeReaderAccountFragment) o);
    }

    public ReaderAccountFragmentInjector(javax.a.a_2<BleManager> userRepositoryProvider) {

        this.userRepositoryProvider = userRepositoryProvider;
    }

    public static b.a_2<LandscapeReaderAccountFragment> create(javax.a.a_2<BleManager> userRepositoryProvider) {
        return new ReaderAccountFragmentInjector(userRepositoryProvider);
    }

    /**
     * A null fragment throws NullPointerException before the provider is touched.
     */
    public void injectFragment(LandscapeReaderAccountFragment fragment) {
        if (fragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        fragment.userRepository = userRepositoryProvider.get();
    }
}
