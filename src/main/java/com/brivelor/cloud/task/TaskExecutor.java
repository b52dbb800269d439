/*
 * Runs Task runnables on a shared thread pool and relays their lifecycle callbacks to the main
 * thread. execute wraps each command in a TrackedFutureTask, registers it in TaskRegistry and
 * stores the returned ID on the command. beforeExecute and afterExecute post messages to a
 * main-looper Handler, which calls onBeforeExecute and onAfterExecute; afterExecute also removes
 * the registry entry. Commands given to execute must implement Task, and anything that reaches the
 * hooks must be a TrackedFutureTask, or the casts throw ClassCastException.
 */
package com.brivelor.cloud.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor extends ThreadPoolExecutor {

	private static class InstanceHolder {
		private static TaskExecutor instance;

		/**
		 * Creates the single executor on first use; the lock ensures only one instance is ever
		 * built.
		 */
		private static synchronized TaskExecutor getInstance() {
			if (instance == null) {
				instance = new TaskExecutor();
			}
			return instance;
		}
	}
	
	public static synchronized TaskExecutor getInstance(){
		return InstanceHolder.getInstance();
	}
	
	/**
	 * Bound to the main looper, so callbacks run on the UI thread after the worker posts them; the
	 * worker does not wait for them.
	 */
	private static CallbackHandler callbackHandler = new CallbackHandler(
		Looper.getMainLooper());

	static class CallbackHandler extends Handler {

		private static final int STEP_BEFOREEXECUTE = 1;
		private static final int STEP_AFTEREXECUTE = 0;
		private static final int STEP_ONCANCEL = 2;
		
		public CallbackHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TrackedFutureTask task= (TrackedFutureTask)msg.obj;
			switch( msg.what ){
        	case STEP_AFTEREXECUTE:
        		task.onAfterExecute();
        		break;
        	case STEP_BEFOREEXECUTE:
        		task.onBeforeExecute();
        		break;
        	case STEP_ONCANCEL:
        		task.onCancel();
        		break;
        	default:
        		throw new RuntimeException("Unknown message id");
			}
		}
	}

	private TaskExecutor() {
		// 5 core threads, no practical maximum, a 30 s idle timeout and a queue of 10. Under
		// ThreadPoolExecutor rules, tasks beyond the 5 running fill the queue first, and only then
		// are extra threads created.
		super(5, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(10));
		callbackHandler.getLooper();
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
	    TrackedFutureTask task = (TrackedFutureTask)r;
	    Message msg = callbackHandler.obtainMessage();
	    msg.what = CallbackHandler.STEP_AFTEREXECUTE;
	    msg.obj = task;
	    msg.sendToTarget();
	    // The registry entry is removed on the worker thread, usually before the main thread runs
	    // onAfterExecute, because the message is only queued.
	    TaskRegistry.getInstance().remove(task.getTaskId());
		super.afterExecute(r, t);
	}
	
	@Override
	protected void beforeExecute( Thread t, Runnable r ){
	    TrackedFutureTask task = (TrackedFutureTask)r;
	    Message msg = callbackHandler.obtainMessage();
	    msg.what = CallbackHandler.STEP_BEFOREEXECUTE;
	    msg.obj = task;
	    msg.sendToTarget();
		super.beforeExecute(t, r);
	}
	
	@Override
	public void execute(Runnable command) {
		TrackedFutureTask task = new TrackedFutureTask(command, null);
		// The ID is set on the command before submission, so TrackedFutureTask.getTaskId can
		// return it in afterExecute.
		int id = TaskRegistry.getInstance().register(task);
		((Task) command).setTaskId(id);
		super.execute(task);
	}

}
