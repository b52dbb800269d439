/*
 * A TokenException built from a cause alone, so it is also an IOException.
 */
package com.brivelor.cloud.core.exception.app;

import com.brivelor.cloud.core.exception.TokenException;

public class TokenExpiredException extends TokenException {
    public TokenExpiredException(Throwable cause) {
        super(cause);
    }
}
