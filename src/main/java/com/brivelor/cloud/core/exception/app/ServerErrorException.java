/*
 * An error-response exception with message, cause and body, and no fields of its own.
 */
package com.brivelor.cloud.core.exception.app;

public class ServerErrorException extends CloudException {
    public ServerErrorException(String message, Throwable cause, String body) {
        super(message, cause, body);
    }
}
