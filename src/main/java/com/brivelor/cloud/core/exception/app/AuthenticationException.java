/*
 * An error-response exception whose message, cause and body go to CloudException, plus an
 * ErrorCode whose only constant is __UNKNOWN__.
 */
package com.brivelor.cloud.core.exception.app;

public class AuthenticationException extends CloudException {
    public enum ErrorCode {
        __UNKNOWN__
    }

    private final ErrorCode errorCode;

    public AuthenticationException(String message, Throwable cause, ErrorCode errorCode, String body) {
        super(message, cause, body);
        this.errorCode = errorCode;
    }
}
