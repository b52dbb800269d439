/*
 * Callbacks that TaskExecutor relays on the main thread, plus the registry ID it assigns.
 */
package com.brivelor.cloud.task;

public interface Task {
	public int getTaskId();
	public void setTaskId(int id);
	public void onBeforeExecute();
	public void onCancel();
	public void onAfterExecute();
}
