/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.ixmeria.temppal.exception;

public class TempPalException extends RuntimeException {
    public TempPalException(String message) {
        super(message);
    }
}
