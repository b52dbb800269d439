package com.brivelor.cloud.core.exception;

import java.io.IOException;

/**
 * An IOException, so it passes through the proxied requester methods unchanged.
 */
public class TokenException extends IOException {
    public TokenException(Throwable cause) {
        super(cause);
    }
}
