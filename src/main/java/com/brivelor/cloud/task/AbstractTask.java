/*
 * Base class for Task runnables, with an ID slot, empty before and cancel hooks, and a stored
 * exception that subclasses set through setError. run and onAfterExecute are left to subclasses.
 */
package com.brivelor.cloud.task;

abstract public class AbstractTask implements Task, Runnable {

	private Exception exception = null;
	
    private int taskId;

	@Override
	public int getTaskId() {
		return taskId;
	}

	@Override
	public void setTaskId(int id) {
		this.taskId = id;
	}

	@Override
	public void onBeforeExecute() {
		return;
	}

	@Override
	public void onCancel() {
		return;
	}

	public void setError(Exception e){
		this.exception = e;
	}
	
	public Exception getException(){
		return this.exception;
	}
}
