package com.brivelor.auth;

/**
 * Base class of the checked exceptions thrown by the auth classes.
 */
public class AuthException extends Exception {
    /**
     * Package-private constructors, so only this package creates these exceptions.
     */
    AuthException(Throwable e) {
        super(e);
    }

    AuthException(String msg) {
        super(msg);
    }
}
