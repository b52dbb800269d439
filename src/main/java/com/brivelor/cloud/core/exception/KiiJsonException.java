package com.brivelor.cloud.core.exception;

/**
 * A response or a stored field was missing or not in the expected JSON form.
 */
public class KiiJsonException extends RuntimeException {
    public KiiJsonException(String message) {
        super(message);
    }
}
