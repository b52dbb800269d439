/*
 * Task that reports transfer progress and completion to a ProgressCallback, passing along the
 * associated request object. Each callback returns early when no listener is set.
 */
package com.brivelor.cloud.task;

import com.brivelor.cloud.core.callback.ProgressCallback;

public class TransferTask implements Task, Runnable {

    public enum TransferType{
        UPLOAD_BODY, DOWNLOAD_BODY
    }
    ProgressCallback listener;
    com.brivelor.cloud.task.Task request;
    /**
     * When set, onAfterExecute reports onError instead of onComplete.
     */
    Exception error;
    TransferType transferType;

    /**
     * Assigned by TaskExecutor.execute through setTaskId before the task runs.
     */
    int taskId;

    @Override
    public void run() {
        switch (this.transferType) {
            case UPLOAD_BODY:
            case DOWNLOAD_BODY:
            default:
                throw new RuntimeException("Unknown type.");
        }

    }

    @Override
    public int getTaskId() {
        return this.taskId;
    }

    @Override
    public void setTaskId(int id) {
        this.taskId = id;
    }

    @Override
    public void onBeforeExecute() {
        if (this.listener==null){
            return;
        }
        // Upload and download take the same path; a null transferType throws NullPointerException
        // at this switch.
        switch (this.transferType) {
            case UPLOAD_BODY:
            case DOWNLOAD_BODY:
                break;
            default:
                throw new RuntimeException("Unknown type.");
        }

    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onAfterExecute() {
        if (this.listener==null){
            return;
        }
        // Runs on the main thread through TaskExecutor's handler, so listener callbacks can touch
        // UI state.
        switch (this.transferType) {
            case UPLOAD_BODY:
            case DOWNLOAD_BODY:
                if (this.error == null) {
                    this.listener.onComplete(this.request);
                } else {
                    this.listener.onError(this.request,this.error);
                }
                break;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    /**
     * Passes transferred and total through unchanged with the request, on whichever thread calls
     * this method.
     */
    public void onProgress(long transferred, long total){
        if (this.listener==null){
            return;
        }
        this.listener.onProgress(this.request, transferred, total);
    }

}
