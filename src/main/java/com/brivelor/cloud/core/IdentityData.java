/*
 * Immutable login name, email and phone built through Builder, which always starts from a login
 * name; putTo writes them into a user update body under the server's key names.
 */
package com.brivelor.cloud.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login name, email address and phone number sent with a user update.
 */
public class IdentityData {
	private final String loginName;
	private final String email;
	private final String phone;

	private IdentityData(String loginName, String email, String phone) {
		this.loginName = loginName;
		this.email = email;
		this.phone = phone;
	}

	public static class Builder {
		private final String loginName;
		private String email;
		private String phone;

		private Builder(String loginName) {
			this.loginName = loginName;
		}

		public static Builder builderWithName(String loginName) {
			return new Builder(loginName);
		}

		public Builder withEmail(String email) {
			this.email = email;
			return this;
		}

		public Builder withPhone(String phone) {
			this.phone = phone;
			return this;
		}

		public IdentityData build() {
			return new IdentityData(loginName, email, phone);
		}
	}

	/**
	 * Puts the values that are set.
	 */
	void putTo(JSONObject body) throws JSONException {
		// Null values are left out of the body rather than sent as null; User.update calls this
		// after copying the UserFields JSON, so these keys overwrite same-named field entries.
		if (loginName != null) {
			body.put("loginName", loginName);
		}
		if (email != null) {
			body.put("emailAddress", email);
		}
		if (phone != null) {
			body.put("phoneNumber", phone);
		}
	}
}
