package com.brivelor.auth;

/** Thrown when a problem occurred existing some cause exception. */
public class CauseException extends AuthException {
    /**
     * Keeps the underlying throwable as the cause for getCause().
     */
    CauseException(Throwable e) {
        super(e);
    }
}
