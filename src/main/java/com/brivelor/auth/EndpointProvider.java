/*
 * Turns the base URL stored by AppConfig.initialize into a java.net.URL for auth requests, raising
 * IllegalStateException with the bad text when it is malformed; initialize separately keeps the
 * application context in a static field.
 */
package com.brivelor.auth;

import android.content.Context;

import com.brivelor.cloud.core.AppConfig;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The auth endpoint: the base URL given to AppConfig.initialize.
 */
final class EndpointProvider {
    private static Context appContext;

    static URL resolveEndpoint(Context context) {
        try {
            return new URL(AppConfig.getBaseUrl());
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Invalid base URL: " + AppConfig.getBaseUrl(), e);
        }
    }

    static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
