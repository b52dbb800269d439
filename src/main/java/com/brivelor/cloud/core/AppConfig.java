/*
 * Process-wide static configuration read by every request builder in this package: initialize
 * stores app id, app key and base URL, and the static UserCache's current entry is the logged-in
 * session that getCurrentUser, getRefreshToken and clearSession read or reset. addHeaders and
 * jsonEntity are the shared helpers that put app headers and a UTF-8 JSON body on outgoing
 * requests. Until initialize runs, these getters return null.
 */
package com.brivelor.cloud.core;

import android.text.TextUtils;

import com.brivelor.cloud.social.SocialLogin;
import com.brivelor.cloud.social.SocialNetworkConnector;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * The SDK's configuration (app id, app key, base URL given to initialize), the current-user
 * session, and static entry points for groups and social login.
 */
public class AppConfig {
	private static String appId;
	private static String appKey;
	private static String baseUrl;
	private static final UserCache userCache = new UserCache();

	/**
	 * All three are checked before any is assigned, so a failed call leaves the earlier values in
	 * place; a second valid call overwrites them.
	 */
	public static void initialize(String appId, String appKey, String baseUrl) {
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(baseUrl)) {
			throw new IllegalArgumentException("appId, appKey and baseUrl must not be empty.");
		}
		AppConfig.appId = appId;
		AppConfig.appKey = appKey;
		AppConfig.baseUrl = baseUrl;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static String getSiteUrl() {
		return baseUrl;
	}

	public static String getSdkVersion() {
		return "1.0";
	}

	public static User getCurrentUser() {
		return userCache.current;
	}

	/**
	 * Null when no user is current, otherwise that user's refresh token, which may itself be null.
	 */
	public static String getRefreshToken() {
		User user = getCurrentUser();
		return user == null ? null : user.getRefreshToken();
	}

	/**
	 * Requested access-token lifetime in seconds; 0 asks for the server's default.
	 */
	public static long getTokenExpiration() {
		return 0;
	}

	public static boolean isTokenRefreshEnabled() {
		return false;
	}

	/**
	 * Drops only the local current user; no request is sent.
	 */
	public static void clearSession() {
		userCache.current = null;
	}

	public static UserCache getUserCache() {
		return userCache;
	}

	/**
	 * A new, unsaved group; save() creates it with the current user as owner.
	 */
	public static KiiGroup group(String groupName) {
		return new KiiGroup(groupName, null);
	}

	public static SocialLogin socialConnect(SocialLogin.SocialProvider provider) {
		// SOCIALNETWORK_CONNECTOR is the only accepted provider; any other, null included, raises
		// IllegalArgumentException.
		if (provider != SocialLogin.SocialProvider.SOCIALNETWORK_CONNECTOR) {
			throw new IllegalArgumentException("Unsupported provider: " + provider);
		}
		return new SocialNetworkConnector();
	}

	/**
	 * Request builders here call this before DefaultHttpRequester.addAuthHeaders; setHeader
	 * replaces any earlier value under the same name.
	 */
	static void addHeaders(HttpUriRequest request) {
		request.setHeader("X-Kii-AppID", appId);
		request.setHeader("X-Kii-AppKey", appKey);
		request.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
	}

	static StringEntity jsonEntity(JSONObject json) {
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentType("application/json");
		return entity;
	}
}
