package com.brivelor.auth;

/** Thrown when a unknown problem occurred */
public class UnknownException extends AuthException {
    UnknownException() {
        // The cast selects the Throwable constructor, because a bare null is ambiguous.
        super((Throwable)null);
    }
}
