/*
 * Receives a task's progress as current and total counts, then its completion or its error.
 */
package com.brivelor.cloud.core.callback;

import com.brivelor.cloud.task.Task;

public interface ProgressCallback {
    public void onProgress(Task task, long current, long total);
    public void onComplete(Task task);
    public void onError(Task task, Exception e);
    
}
