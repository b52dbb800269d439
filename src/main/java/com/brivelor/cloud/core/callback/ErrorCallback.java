package com.brivelor.cloud.core.callback;

import com.brivelor.cloud.core.User;

/**
 * Callback used to handle an error.
 */
public interface ErrorCallback
{
    /**
     * Callback handler for error.
     * 
     * @param subject
     *            the user the error belongs to.
     * @param exception
     *            the error.
     */
    public void onError(User subject, Exception exception);
}
