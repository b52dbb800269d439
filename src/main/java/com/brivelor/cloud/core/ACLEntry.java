/*
 * One ACL change for ACL.save(): granted true sends PUT and false sends DELETE; subject and action
 * must not be null.
 */
package com.brivelor.cloud.core;

public class ACLEntry {
	final AnyAuthenticatedUser subject;
	final ACL.Action action;
	final boolean granted;

	public ACLEntry(AnyAuthenticatedUser subject, ACL.Action action, boolean granted) {
		if (subject == null || action == null) {
			throw new IllegalArgumentException("subject and action are required.");
		}
		this.subject = subject;
		this.action = action;
		this.granted = granted;
	}
}
