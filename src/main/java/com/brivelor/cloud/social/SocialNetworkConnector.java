/*
 * Forwards social login and linking to a provider-specific SocialLogin, picked from the "provider"
 * option. Only SocialProvider.FACEBOOK is accepted, and every other value, absent key or null
 * bundle raises IllegalArgumentException. Before forwarding, it copies the options and makes sure
 * the copy has "access_token", filled from "accessToken" when the caller did not set it.
 */
package com.brivelor.cloud.social;

import android.app.Activity;
import android.os.Bundle;

import com.brivelor.cloud.core.callback.CallbackAdapter;

/**
 * Social login through the provider named by the "provider" option (a SocialProvider); the
 * provider's token comes as "accessToken".
 */
public class SocialNetworkConnector implements SocialLogin {

    @Override
    public void login(Activity activity, Bundle options, final CallbackAdapter callback) {
        // providerLogin runs first and throws on null options, so providerOptions never copies a
        // null bundle.
        providerLogin(options).login(activity, providerOptions(options), callback);
    }

    @Override
    public void link(Activity activity, Bundle options, final CallbackAdapter callback) {
        providerLogin(options).link(activity, providerOptions(options), callback);
    }

    private SocialLogin providerLogin(Bundle options) {
        if (options == null) {
            throw new IllegalArgumentException("Options is null");
        }
        // A missing key yields null, which fails the next check with "Unsupported provider: null".
        SocialProvider provider = options.getParcelable("provider");
        if (provider != SocialProvider.FACEBOOK) {
            throw new IllegalArgumentException("Unsupported provider: " + provider);
        }
        return SocialLoginFactory.facebook();
    }

    private Bundle providerOptions(Bundle options) {
        // The caller's bundle is copied, so adding the key never changes it; an existing
        // "access_token" wins over "accessToken", and an absent "accessToken" stores null.
        Bundle bundle = new Bundle(options);
        if (!bundle.containsKey("access_token")) {
            bundle.putString("access_token", options.getString("accessToken"));
        }
        return bundle;
    }
}
