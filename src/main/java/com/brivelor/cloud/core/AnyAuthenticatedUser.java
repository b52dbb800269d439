package com.brivelor.cloud.core;

/**
 * The ACL subject standing for every logged-in user.
 */
public class AnyAuthenticatedUser {
	private static final AnyAuthenticatedUser INSTANCE = new AnyAuthenticatedUser();

	private AnyAuthenticatedUser() {
	}

	public static AnyAuthenticatedUser get() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return "AnyAuthenticatedUser";
	}
}
