package com.brivelor.cloud.core.exception.app;

/**
 * Base of the exceptions for an error response; carries the response body (null when the
 * response had no JSON body).
 */
public class CloudException extends Exception {
    private final String body;

    CloudException(String message, Throwable cause, String body) {
        super(message, cause);
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
