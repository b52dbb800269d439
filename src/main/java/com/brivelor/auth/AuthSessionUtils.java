package com.brivelor.auth;

import java.net.URL;

public final class AuthSessionUtils {
    /**
     * Sets the endpoint of an Auth Session.
     *
     * @param session  The Auth session to set
     * @param endpoint The endpoint to set
     */
    public static void setEndpoint(AuthSession session, URL endpoint) {
        // Replaces the endpoint that was resolved in the constructor. The value is not checked for
        // null.
        session.endpoint = endpoint;
    }
}
