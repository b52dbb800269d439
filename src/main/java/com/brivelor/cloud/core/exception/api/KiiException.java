/*
 * A checked exception carrying a message, a cause and an ErrorCode; the enum has no constants, so
 * the code can only be null.
 */
package com.brivelor.cloud.core.exception.api;

public class KiiException extends Exception {
    public enum ErrorCode {
    }

    private final ErrorCode errorCode;

    public KiiException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
