package com.brivelor.cloud.core.exception;

import com.brivelor.cloud.core.User;

import java.util.List;

/**
 * A failed group or ACL operation. The lists hold the member changes still pending, or null.
 */
public class KiiCloudException extends Exception {
    private final List<User> pendingAdds;
    private final List<User> pendingRemovals;

    public KiiCloudException(String message, Throwable cause, List<User> pendingAdds,
            List<User> pendingRemovals) {
        super(message, cause);
        this.pendingAdds = pendingAdds;
        this.pendingRemovals = pendingRemovals;
    }
}
