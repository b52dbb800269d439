/*
 * An error-response exception with message, cause and body in CloudException, plus an ErrorCode
 * whose only constant is __UNKNOWN__.
 */
package com.brivelor.cloud.core.exception.app;

public class ConflictException extends CloudException {
    public enum ErrorCode {
        __UNKNOWN__
    }

    private final ErrorCode errorCode;

    public ConflictException(String message, Throwable cause, ErrorCode errorCode, String body) {
        super(message, cause, body);
        this.errorCode = errorCode;
    }
}
