/*
 * Single-method callback handed a ThingOwner and an Exception on completion.
 */
package com.brivelor.cloud.core;

public interface OwnerCallback {
	void onComplete(ThingOwner owner, Exception exception);
}
