package com.brivelor.cloud.core.net;

/**
 * A {@link ProgressListener} is a listener interface that is intended to be
 * used to give progress feedback to the user.
 */
public interface ProgressListener {
    /**
     * This method is called with the current number of bytes transmitted.
     * 
     * @param written The current number of bytes transmitted.
     * @param total The total number of bytes to transmit.
     */
    public void onProgress(long written, long total);
}
