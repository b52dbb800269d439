package com.brivelor.cloud.core;

/**
 * Holds the current user.
 */
public class UserCache {
	volatile User current;

	public void addUser(User user) {
		current = user;
	}
}
