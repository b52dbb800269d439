/*
 * Snapshots a signed-in user's profile, tokens and token expiry together with the app ID and base
 * URL. It converts that snapshot to and from JSON text. fromUser copies from a User and AppConfig,
 * toJson serializes the snapshot, and fromJson rebuilds an instance from that text. Only the app
 * ID, base URL and refresh token are exposed through getters.
 */
package com.brivelor.cloud.core;

import com.brivelor.cloud.core.utils.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

class UserSession {
	private String baseUrl;
	private String userId;
	private String username;
	private String email;
	private boolean emailVerified;
	private String pendingEmail;
	private String phone;
	private boolean phoneVerified;
	private String pendingPhone;
	private String displayName;
	private String country;
	private String accessToken;
	private String refreshToken;
	private long expiresAt;
	private String mAppId;
	/**
	 * Private, so instances come only from fromUser or fromJson.
	 */
	private UserSession() {
	}

	static UserSession fromUser(User user) {
		final UserSession session = new UserSession();
		// App ID and base URL come from the current AppConfig, not from the user, so the snapshot
		// records which app and server it was taken under.
		session.mAppId = AppConfig.getAppId();
		session.baseUrl = AppConfig.getBaseUrl();
		session.userId = user.getID();
		session.username = user.getUsername();
		session.email= user.getEmail();
		session.emailVerified = user.isEmailVerified();
		session.pendingEmail = user.getPendingEmail();
		session.phone = user.getPhone();
		session.phoneVerified = user.isPhoneVerified();
		session.pendingPhone = user.getPendingPhone();
		session.country = user.getCountry();
		session.displayName = user.getDisplayName();
		session.accessToken = user.getAccessToken();
		session.refreshToken = user.getRefreshToken();
		session.expiresAt = user.getExpiresAt();
		return session;
	}

	/**
	 * Returns null for null or empty input and for text that does not parse as a JSON object.
	 * Missing string keys become null, missing booleans false, and a missing expires_at 0,
	 * matching what toJson omits or always writes.
	 */
	static UserSession fromJson(String json) {
		if (NetUtils.isEmpty(json)) {
			return null;
		}

		try {
			final JSONObject jsonObject = new JSONObject(json);
			final UserSession session = new UserSession();

			// These key names must stay identical to those written by toJson; otherwise saved
			// sessions lose fields when read back.
			session.mAppId = jsonObject.optString("app_id", null);
			session.baseUrl = jsonObject.optString("base_url", null);
			session.userId = jsonObject.optString("user_id", null);
			session.username = jsonObject.optString("username", null);
			session.email = jsonObject.optString("mail", null);
			session.emailVerified = jsonObject.optBoolean("emailAddressVerified", false);
			session.pendingEmail = jsonObject.optString("pendingEmailAddress", null);
			session.phone = jsonObject.optString("phone", null);
			session.phoneVerified = jsonObject.optBoolean("phoneNumberVerified", false);
			session.pendingPhone = jsonObject.optString("pendingPhoneNumber", null);
			session.country = jsonObject.optString("country", null);
			session.displayName = jsonObject.optString("display_name", null);
			session.accessToken = jsonObject.optString("access_token", null);
			session.refreshToken = jsonObject.optString("refresh_token", null);
			session.expiresAt = jsonObject.optLong("expires_at");

			return session;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Null or empty strings are left out, so such a field comes back as null through fromJson. The
	 * two verification flags and expires_at are always written.
	 */
	String toJson() {
		final JSONObject jsonObject = new JSONObject();

		try {
			if (!NetUtils.isEmpty(mAppId)) {
				jsonObject.put("app_id", mAppId);
			}

			if (!NetUtils.isEmpty(baseUrl)) {
				jsonObject.put("base_url", baseUrl);
			}
			if (!NetUtils.isEmpty(userId)) {
				jsonObject.put("user_id", userId);
			}
			if (!NetUtils.isEmpty(username)) {
				jsonObject.put("username", username);
			}
			if (!NetUtils.isEmpty(email)) {
				jsonObject.put("mail", email);
			}
			jsonObject.put("emailAddressVerified", emailVerified);
			if (!NetUtils.isEmpty(pendingEmail)) {
				jsonObject.put("pendingEmailAddress", pendingEmail);
			}
			if (!NetUtils.isEmpty(phone)) {
				jsonObject.put("phone", phone);
			}
			jsonObject.put("phoneNumberVerified", phoneVerified);
			if (!NetUtils.isEmpty(pendingPhone)) {
				jsonObject.put("pendingPhoneNumber", pendingPhone);
			}
			if (!NetUtils.isEmpty(country)) {
				jsonObject.put("country", country);
			}
			if (!NetUtils.isEmpty(displayName)) {
				jsonObject.put("display_name", displayName);
			}
			if (!NetUtils.isEmpty(accessToken)) {
				jsonObject.put("access_token", accessToken);
			}
			if (!NetUtils.isEmpty(refreshToken)) {
				jsonObject.put("refresh_token", refreshToken);
			}
			jsonObject.put("expires_at", expiresAt);

		} catch (JSONException e) {
			// never reach here.
		}

		return jsonObject.toString();
	}

	public String getAppId() {
		return mAppId;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

}
