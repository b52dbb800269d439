/*
 * An error-response exception built from a status and a body; status 403 gives the message "HTTP
 * status 403".
 */
package com.brivelor.cloud.core.exception.app;

public class ForbiddenException extends CloudException {
    private final int status;

    public ForbiddenException(int status, String body) {
        super("HTTP status " + status, null, body);
        this.status = status;
    }
}
