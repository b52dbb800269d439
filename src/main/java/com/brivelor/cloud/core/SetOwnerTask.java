/*
 * Runs KiiThing.setOwner off the caller's thread, records any exception, then passes the owner and
 * that exception to the callback.
 */
package com.brivelor.cloud.core;

import com.brivelor.cloud.task.AbstractTask;

final class SetOwnerTask extends AbstractTask {
	String thingID;
	ThingOwner owner;
	OwnerCallback callback;

	@Override
	public void run() {
		try {
			KiiThing.setOwner(this.thingID, this.owner);
		} catch (final Exception e) {
			setError(e);
		}
	}

	@Override
	public void onAfterExecute() {
		this.callback.onComplete(this.owner, getException());
	}
}
