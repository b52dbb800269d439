/*
 * An IOException that carries only a message, with no extra state.
 */
package com.brivelor.cloud.core.exception;

import java.io.IOException;

public class RedirectionException extends IOException {
    public RedirectionException(String message) {
        super(message);
    }
}
