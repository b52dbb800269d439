/*
 * Builds a session from an Android context and an authentication context, and rejects null for
 * either with a NULL_ASSIGNED ArgumentException. The endpoint is resolved from the Android
 * context, and AuthSessionUtils.setEndpoint can replace it afterwards.
 */
package com.brivelor.auth;

import android.content.Context;

import java.net.URL;

public class AuthSession {

    /**
     * Package-private so that AuthSessionUtils.setEndpoint can overwrite the resolved value.
     */
    URL endpoint;
    private final AuthenticationContext authenticationContext;

    /**
     * Instantiates a new Auth session
     *
     * @param androidContext A android context
     * @param authenticationContext  A authentication context
     */
    public AuthSession(Context androidContext, AuthenticationContext authenticationContext)
            throws ArgumentException {
        // Both null checks run before any EndpointProvider call, so invalid input has no effect on
        // the provider.
        if (androidContext == null) {
            throw new ArgumentException(ArgumentException.ErrorCode.NULL_ASSIGNED, "androidContext must not be null.");
        }
        if (authenticationContext == null) {
            throw new ArgumentException(ArgumentException.ErrorCode.NULL_ASSIGNED, "authenticationContext must not be null.");
        }
        endpoint = EndpointProvider.resolveEndpoint(androidContext);
        this.authenticationContext = authenticationContext;
        EndpointProvider.initialize(androidContext);
    }

}
