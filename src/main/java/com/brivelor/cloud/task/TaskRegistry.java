/*
 * Process-wide map from integer IDs to submitted runnables. register and remove are synchronized,
 * so each ID starts at 1 and is handed out once.
 */
package com.brivelor.cloud.task;

import android.util.SparseArray;

public class TaskRegistry {
	private static TaskRegistry instance = new TaskRegistry();

	private int id = 0;

	private SparseArray<Runnable> runnables = new SparseArray<Runnable>();

	private TaskRegistry() {
	}

	public static TaskRegistry getInstance() {
		return instance;
	}

	public synchronized int register(Runnable runnable) {
		id++;
		runnables.put(id, runnable);
		return id;
	}

	public synchronized void remove(int id) {
		runnables.remove(id);
	}
}
