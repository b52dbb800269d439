/*
 * Registers this device's push registration ID with the app's installations endpoint. A subclass
 * implements onRegistrationId and calls register with its platform. register rejects an empty ID,
 * requires auth, and builds a JSON body containing the ID and the platform's deviceType string. It
 * then POSTs that body with the app and SDK headers. The development flag is fixed at
 * construction, and the no-argument constructor sets it to false.
 */
package com.brivelor.cloud.core;

import android.text.TextUtils;

import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushInstallation {

	/**
	 * Maps each platform to the deviceType string sent to the server; GCM sends "ANDROID" and
	 * JPUSH sends "JPUSH".
	 */
	public enum PushPlatform {
		GCM ("ANDROID"), JPUSH ("JPUSH");

		private final String value;

		private PushPlatform(String value){
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	};

	private boolean development = false;

	PushInstallation (boolean development) {
		this.development = development;
	}

	PushInstallation() {
		this(false);
	}

	abstract public void onRegistrationId(String registrationId)
			throws IOException, InvalidRequestException,
			ServerErrorException, ApiException,
			AuthenticationException, ConflictException,
			ForbiddenException;

	void register(String registrationId, PushPlatform platform)
				throws
				IOException, InvalidRequestException,
				ServerErrorException, ApiException,
				AuthenticationException, ConflictException,
				ForbiddenException
	{

		if (TextUtils.isEmpty(registrationId)) {
			throw new IllegalArgumentException("Registration id must not be empty or null.");
		}
		NetUtils.requireAuth(true);

		JSONObject json = new JSONObject();
		try {
			json.put("installationRegistrationID", registrationId);
			json.put("deviceType", platform.getValue());
			// The "development" key is only written when the flag is true, so a production
			// registration omits it entirely.
			if (this.development) {
				json.put("development", this.development);
			}

		} catch (JSONException e) {
			// Only fixed string keys are put here, so a JSONException is treated as unexpected and
			// rethrown unchecked.
			throw new RuntimeException("unexpected error!", e);
		}
		String uri=NetUtils.buildUrl(AppConfig.getSiteUrl(), "apps",
				AppConfig.getAppId(), "installations");
		HttpPost post = new HttpPost(uri);
		DefaultHttpRequester.addAuthHeaders(post);
		post.setHeader("X-Kii-AppID", AppConfig.getAppId());
		post.setHeader("X-Kii-AppKey",
				AppConfig.getAppKey());
		post.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
		// This content type names the body as an installation creation request for the server.
		post.setHeader("Content-Type", "application/vnd.kii.InstallationCreationRequest+json");
		org.apache.http.entity.StringEntity entity =
				new org.apache.http.entity.StringEntity(json.toString());
		post.setEntity(entity);
		DefaultHttpRequester.getInstance().execute2(post);

	}
}
