/*
 * A user whose FieldMap json mirrors the server's user record, with access token, refresh token
 * and expiry kept outside json. Static methods log in, look up or build users; instance methods
 * act on {base}/apps/{appId}/users/{id} and merge each response into json. The login methods put
 * the resulting user into AppConfig's UserCache, whose current user the static helpers read, and
 * parse turns response bodies into the JSONObjects used across this package. Reserved identity
 * keys are refused by the public setters but written internally through putString.
 */
package com.brivelor.cloud.core;

import android.net.Uri;
import android.text.TextUtils;

import com.brivelor.cloud.core.exception.KiiJsonException;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.CloudException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;
import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.net.HttpResponseData;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user: its fields are the server's user JSON (toString() returns it); the current user also
 * carries the access token.
 */
public class User extends FieldMap implements ThingMarker {
	/**
	 * Identity fields the server manages; isWritableField rejects them, so set("loginName", …)
	 * throws IllegalArgumentException, while Builder and withId write them through putString.
	 */
	private static final Set<String> reservedFields = new HashSet<String>(Arrays.asList(
			"userID", "loginName", "password", "displayName", "country", "locale",
			"emailAddress", "emailAddressVerified", "phoneNumber", "phoneNumberVerified"));

	/**
	 * Kept outside json, so toString, merge and register never carry it; set by logIn,
	 * loginWithToken, refreshAccessToken and SocialTokenStore.
	 */
	String accessToken;
	String refreshToken;
	/**
	 * Set from expires_in and the current time through GroupUtils.addSeconds; stays 0 after
	 * loginWithToken, which receives no expiry.
	 */
	long expiresAt;

	public enum NotificationMethod {
		EMAIL
	}

	/**
	 * Collects signup fields into a new User that register() later sends.
	 */
	public static class Builder {
		private final User user = new User();

		Builder(String loginName) {
			user.putString("loginName", loginName);
		}

		public Builder withEmail(String email) {
			user.putString("emailAddress", email);
			return this;
		}

		/**
		 * Returns the same instance on every call, so a later withEmail still changes a user
		 * already built.
		 */
		public User build() {
			return user;
		}
	}

	User() {
	}

	/**
	 * Rejects a null or empty login name before any Builder exists.
	 */
	public static Builder builder(String loginName) {
		if (TextUtils.isEmpty(loginName)) {
			throw new IllegalArgumentException("loginName is empty.");
		}
		return new Builder(loginName);
	}

	public static User getCurrent() {
		return AppConfig.getCurrentUser();
	}

	/**
	 * Same result as getCurrent.
	 */
	public static User getCurrentUser() {
		return AppConfig.getCurrentUser();
	}

	/**
	 * Clears only the local current user; no request is sent.
	 */
	public static void logOut() {
		AppConfig.clearSession();
	}

	/**
	 * Builds a local User holding only userID, without any request; instance calls then address
	 * that ID.
	 */
	public static User withId(String userId) {
		if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("Specified ID is empty or null");
		}
		User user = new User();
		user.putString("userID", userId);
		return user;
	}

	public static User createByUri(Uri uri) {
		if (uri == null || !"kiicloud".equals(uri.getScheme()) || !"users".equals(uri.getAuthority())
				|| uri.getPathSegments().size() != 1) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		return withId(uri.getPathSegments().get(0));
	}

	public static boolean isValidDisplayName(String name) {
		// A 50-character name passes; a 51-character, empty or null one fails.
		return !TextUtils.isEmpty(name) && name.length() <= 50;
	}

	public static boolean isValidCountryCode(String code) {
		// Must be exactly two uppercase ASCII letters: "JP" passes, "jp" and "JPN" fail, and null
		// gives false.
		return code != null && code.matches("[A-Z]{2}");
	}

	public static boolean isWritableField(String key) {
		return !TextUtils.isEmpty(key) && !reservedFields.contains(key);
	}

	/**
	 * Logs in with login name and password; the user becomes the current user.
	 */
	public static User logIn(String loginName, String password) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		// The token request goes to {base}/oauth2/token, outside the apps path, and carries only
		// the app headers.
		NetUtils.checkInit(false);
		JSONObject body = new JSONObject();
		try {
			body.put("grant_type", "password");
			body.put("username", loginName);
			body.put("password", password);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		HttpPost post = new HttpPost(NetUtils.joinPath(AppConfig.getBaseUrl(), "oauth2", "token"));
		AppConfig.addHeaders(post);
		post.setEntity(AppConfig.jsonEntity(body));
		JSONObject token = parse(DefaultHttpRequester.getInstance().execute2(post));
		User user;
		try {
			// id, access_token and expires_in are required and refresh_token is optional; a
			// missing required key becomes KiiJsonException.
			user = withId(token.getString("id"));
			user.accessToken = token.getString("access_token");
			user.refreshToken = token.optString("refresh_token", null);
			user.expiresAt = GroupUtils.addSeconds(token.getLong("expires_in"), System.currentTimeMillis());
		} catch (JSONException e) {
			throw new KiiJsonException("Response format is invalid");
		}
		// The user is cached before refresh() fills in the rest of the record, so if refresh()
		// fails it stays cached with only its ID and tokens.
		AppConfig.getUserCache().addUser(user);
		user.refresh();
		return user;
	}

	/**
	 * Logs in with an access token (reads the token's user); the user becomes the current user.
	 */
	public static User loginWithToken(String accessToken) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		NetUtils.checkInit(false);
		if (TextUtils.isEmpty(accessToken)) {
			throw new IllegalArgumentException("accessToken is empty.");
		}
		// Reads users/me with the given token set directly on the request, because no user holds
		// it yet.
		HttpGet get = new HttpGet(NetUtils.joinPath(AppConfig.getBaseUrl(), "apps", AppConfig.getAppId(),
				"users", "me"));
		AppConfig.addHeaders(get);
		DefaultHttpRequester.setAuthHeaders(get, accessToken);
		User user = new User();
		user.merge(parse(DefaultHttpRequester.getInstance().execute2(get)));
		// This path gets no refresh token or expiry, so refreshToken stays null and expiresAt 0.
		user.accessToken = accessToken;
		AppConfig.getUserCache().addUser(user);
		return user;
	}

	public static User findUserByUsername(String loginName) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		return findUser("by-login-name", loginName);
	}

	public static User findUserByEmail(String email) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		return findUser("by-email", email);
	}

	private static User findUser(String by, String identifier) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		NetUtils.checkInit(true);
		if (TextUtils.isEmpty(identifier)) {
			throw new IllegalArgumentException("identifier is empty.");
		}
		// The identifier is percent-encoded as one path segment, so "a b@x" becomes a%20b%40x; the
		// result is a new User that is not cached.
		HttpGet get = new HttpGet(NetUtils.joinPath(AppConfig.getBaseUrl(), "apps", AppConfig.getAppId(),
				"users", by, Uri.encode(identifier)));
		AppConfig.addHeaders(get);
		DefaultHttpRequester.addAuthHeaders(get);
		User user = new User();
		user.merge(parse(DefaultHttpRequester.getInstance().execute2(get)));
		return user;
	}

	public static void resetPassword(String email, NotificationMethod method) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		NetUtils.checkInit(false);
		if (TextUtils.isEmpty(email) || method == null) {
			throw new IllegalArgumentException("email and method are required.");
		}
		HttpPost post = new HttpPost(NetUtils.joinPath(AppConfig.getBaseUrl(), "apps", AppConfig.getAppId(),
				"users", "by-email", email, "password", "request-reset"));
		// Only app headers are added; no user token is sent with this request.
		AppConfig.addHeaders(post);
		JSONObject body = new JSONObject();
		try {
			// The enum name is sent, so EMAIL becomes "EMAIL".
			body.put("notificationMethod", method.name());
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error!", e);
		}
		post.setEntity(AppConfig.jsonEntity(body));
		DefaultHttpRequester.getInstance().execute2(post);
	}

	/**
	 * Sends the fields for the current user and returns it.
	 */
	public static User updateCurrent(UserFields fields) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		NetUtils.checkInit(true);
		User user = getCurrentUser();
		// Identity is null here, so only the given fields go into the body.
		user.update(null, fields);
		return user;
	}

	/**
	 * A topic in the current user's scope.
	 */
	public static Topic currentUserTopic(String topicName) {
		NetUtils.checkInit(true);
		return getCurrentUser().topic(topicName);
	}

	public static PushInstallation pushInstallation(boolean development) {
		// Always returns a GCM installation.
		return new GcmPushInstallation(development);
	}

	/**
	 * Creates this user on the server with the given password.
	 */
	public void register(String password) throws IOException, InvalidRequestException,
			ServerErrorException, ApiException, AuthenticationException, ConflictException,
			ForbiddenException {
		NetUtils.checkInit(false);
		if (TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("password is empty.");
		}
		HttpPost post = new HttpPost(NetUtils.joinPath(AppConfig.getBaseUrl(), "apps", AppConfig.getAppId(),
				"users"));
		AppConfig.addHeaders(post);
		JSONObject body;
		try {
			// The body is a reparsed copy of json, so the password is sent without ever being
			// stored in the user's fields.
			body = new JSONObject(json.toString());
			body.put("password", password);
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error!", e);
		}
		post.setEntity(AppConfig.jsonEntity(body));
		merge(parse(DefaultHttpRequester.getInstance().execute2(post)));
	}

	public void refresh() throws IOException, InvalidRequestException, ServerErrorException,
			ApiException, AuthenticationException, ConflictException, ForbiddenException {
		// url() performs the init check and throws for a user without an ID.
		HttpGet get = new HttpGet(url());
		AppConfig.addHeaders(get);
		DefaultHttpRequester.addAuthHeaders(get);
		merge(parse(DefaultHttpRequester.getInstance().execute2(get)));
	}

	/**
	 * Sends the identity (may be null) and the fields; the response updates this user.
	 */
	public void update(IdentityData identity, UserFields fields) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		JSONObject body;
		try {
			// With both arguments null an empty JSON object is posted.
			body = fields == null ? new JSONObject() : new JSONObject(fields.toJson());
			if (identity != null) {
				identity.putTo(body);
			}
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error!", e);
		}
		HttpPost post = new HttpPost(url());
		AppConfig.addHeaders(post);
		DefaultHttpRequester.addAuthHeaders(post);
		post.setEntity(AppConfig.jsonEntity(body));
		merge(parse(DefaultHttpRequester.getInstance().execute2(post)));
	}

	public void changePassword(String newPassword, String oldPassword) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		JSONObject body = new JSONObject();
		try {
			body.put("oldPassword", oldPassword);
			body.put("newPassword", newPassword);
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error!", e);
		}
		// PUT to {user}/password; the local user is not changed.
		HttpPut put = new HttpPut(NetUtils.joinPath(url(), "password"));
		AppConfig.addHeaders(put);
		DefaultHttpRequester.addAuthHeaders(put);
		put.setEntity(AppConfig.jsonEntity(body));
		DefaultHttpRequester.getInstance().execute2(put);
	}

	public void delete() throws IOException, InvalidRequestException, ServerErrorException,
			ApiException, AuthenticationException, ConflictException, ForbiddenException {
		HttpDelete delete = new HttpDelete(url());
		AppConfig.addHeaders(delete);
		DefaultHttpRequester.addAuthHeaders(delete);
		DefaultHttpRequester.getInstance().execute2(delete);
	}

	/**
	 * The groups this user is a member of.
	 */
	public List<KiiGroup> memberOfGroups() throws IOException, InvalidRequestException,
			ServerErrorException, ApiException, AuthenticationException, ConflictException,
			ForbiddenException {
		NetUtils.checkInit(true);
		// Filters groups by membership with the encoded user ID, e.g.
		// {base}/apps/{appId}/groups?is_member=u9.
		HttpGet get = new HttpGet(NetUtils.joinPath(AppConfig.getBaseUrl(), "apps", AppConfig.getAppId(),
				"groups") + "?is_member=" + Uri.encode(getID()));
		AppConfig.addHeaders(get);
		DefaultHttpRequester.addAuthHeaders(get);
		JSONObject response = parse(DefaultHttpRequester.getInstance().execute2(get));
		List<KiiGroup> groups = new ArrayList<KiiGroup>();
		try {
			JSONArray array = response.getJSONArray("groups");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// Each entry needs groupID and name, while owner is optional; the groups are built
				// from the listing without further requests.
				KiiGroup group = KiiGroup.withId(item.getString("groupID"));
				group.setGroupName(item.getString("name"));
				group.setOwner(item.optString("owner", null));
				groups.add(group);
			}
		} catch (JSONException e) {
			throw new KiiJsonException("Response format is invalid");
		}
		return groups;
	}

	/**
	 * Only used by the token proxy; the other failures are reported as IOException.
	 */
	void refreshAccessToken() throws IOException, InvalidRequestException {
		JSONObject body = new JSONObject();
		try {
			body.put("grant_type", "refresh_token");
			body.put("refresh_token", refreshToken);
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error!", e);
		}
		HttpPost post = new HttpPost(NetUtils.joinPath(AppConfig.getBaseUrl(), "oauth2", "token"));
		AppConfig.addHeaders(post);
		post.setEntity(AppConfig.jsonEntity(body));
		try {
			JSONObject token = parse(DefaultHttpRequester.getInstance().execute2(post));
			accessToken = token.getString("access_token");
			// A response without refresh_token keeps the current one.
			refreshToken = token.optString("refresh_token", refreshToken);
			expiresAt = GroupUtils.addSeconds(token.getLong("expires_in"), System.currentTimeMillis());
		} catch (InvalidRequestException e) {
			throw e;
		} catch (CloudException e) {
			throw new IOException(e);
		} catch (JSONException e) {
			// A missing access_token or expires_in surfaces as KiiJsonException.
			throw new KiiJsonException("Response format is invalid");
		}
	}

	/**
	 * The bucket's URL needs this user's ID once a request is built.
	 */
	public BucketQueryRunner newAction(String bucketName) {
		return new BucketQueryRunner(this, bucketName);
	}

	public Topic topic(String topicName) {
		return new Topic(this, topicName);
	}

	public PushSubscriptions pushSubscription() {
		return new PushSubscriptions(this);
	}

	public String getID() {
		// Null until userID is set by withId, a lookup or a merged response.
		return getString("userID", null);
	}

	public String getUsername() {
		return getString("loginName", null);
	}

	public String getDisplayName() {
		return getString("displayName", null);
	}

	public String getEmail() {
		return getString("emailAddress", null);
	}

	public boolean isEmailVerified() {
		// false when the key is absent.
		return json.optBoolean("emailAddressVerified");
	}

	public String getPendingEmail() {
		return getString("pendingEmailAddress", null);
	}

	public String getPhone() {
		return getString("phoneNumber", null);
	}

	public boolean isPhoneVerified() {
		return json.optBoolean("phoneNumberVerified");
	}

	public String getPendingPhone() {
		return getString("pendingPhoneNumber", null);
	}

	public String getCountry() {
		return getString("country", null);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	@Override
	boolean isWritableKey(String key) {
		// Routes every FieldMap setter through the reserved-field check.
		return isWritableField(key);
	}

	@Override
	public String toString() {
		// Only the field JSON is returned; tokens are not included.
		return json.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// A user without an ID equals only itself, so two unsaved users are never equal.
		if (!(o instanceof User) || getID() == null) {
			return false;
		}
		return getID().equals(((User) o).getID());
	}

	@Override
	public int hashCode() {
		// Falls back to identity like equals; the hash changes once a merge sets userID, which
		// matters for users held in hash-based collections.
		return getID() == null ? System.identityHashCode(this) : getID().hashCode();
	}

	private String url() {
		NetUtils.checkInit(false);
		// For app a1 and user u9 the URL is {base}/apps/a1/users/u9; an unset ID raises
		// IllegalStateException first.
		if (TextUtils.isEmpty(getID())) {
			throw new IllegalStateException("User is not saved to the cloud.");
		}
		return NetUtils.joinPath(AppConfig.getBaseUrl(), "apps", AppConfig.getAppId(), "users", getID());
	}

	static JSONObject parse(HttpResponseData response) {
		// A null body gives an empty object, so callers reading a required key reach their
		// JSONException handling; a body that is not a JSON object raises KiiJsonException
		// carrying that body.
		if (response.body == null) {
			return new JSONObject();
		}
		try {
			return new JSONObject(response.body);
		} catch (JSONException e) {
			throw new KiiJsonException(response.body);
		}
	}
}
