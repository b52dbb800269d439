package com.brivelor.cloud.task;

import java.util.concurrent.FutureTask;

/**
 * Wraps a Task so TaskExecutor can read its id and forward lifecycle callbacks. The constructor
 * cast needs the runnable to implement Task.
 */
public class TrackedFutureTask extends FutureTask<Void> implements Runnable{

    private Task task;
    private Throwable exception;

    public TrackedFutureTask(Runnable runnable, Void result) {
        super(runnable, result);
        this.task = (Task)runnable;
    }

    public int getTaskId(){
        return this.task.getTaskId();
    }

    /**
     * Keeps its own copy of the failure from run(), because FutureTask otherwise exposes it only
     * through get().
     */
    @Override
    protected void setException(Throwable throwable) {
        super.setException(throwable);
        this.exception = throwable;
    }

    public Throwable getException() {
        return this.exception;
    }

    /**
     * An Error from run() is rethrown on the calling thread, which is the main looper, and the
     * task callback is skipped.
     */
    public void onAfterExecute(){
        //It can throw exception back to TaskExecutor when Error occurs. 
  		//Clients should handle it if it happens.
        if( this.getException() instanceof Error ){
            throw ((Error) this.exception);
        }
        this.task.onAfterExecute();
    }

    public void onBeforeExecute(){
        //It can throw exception back to TaskExecutor when Error occurs. 
  		//Clients should handle it if it happens.
        if( this.getException() instanceof Error ){
            throw ((Error) this.exception);
        }
        this.task.onBeforeExecute();
    }

    public void onCancel(){
        //It can throw exception back to TaskExecutor when Error occurs. 
  		//Clients should handle it if it happens.
        if( this.getException() instanceof Error ){
            throw ((Error) this.exception);
        }
        this.task.onCancel();
    }
}
