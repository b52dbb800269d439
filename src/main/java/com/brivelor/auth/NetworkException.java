package com.brivelor.auth;

import java.io.IOException;

/** Thrown when a problem occurred while network IO. */
public class NetworkException extends AuthException {
    /**
     * Keeps the IOException as the cause.
     */
    NetworkException(IOException e) {
        super(e);
    }
}
