package com.brivelor.cloud.core;

import android.os.Bundle;

import com.brivelor.cloud.social.SocialLogin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the tokens of a social login: the access token, refresh token and expiry go to the
 * current user, the provider's own token bundle is kept per provider.
 */
public class SocialTokenStore {
	private static final Map<SocialLogin.SocialProvider, Bundle> providerTokens =
			new HashMap<SocialLogin.SocialProvider, Bundle>();

	public static void setAccessToken(String accessToken) {
		AppConfig.getCurrentUser().accessToken = accessToken;
	}

	public static void setRefreshToken(String refreshToken) {
		AppConfig.getCurrentUser().refreshToken = refreshToken;
	}

	public static void setTokenExpiresAt(long expiresAt) {
		AppConfig.getCurrentUser().expiresAt = expiresAt;
	}

	public static synchronized void saveToken(SocialLogin.SocialProvider provider, Bundle token) {
		providerTokens.put(provider, token);
	}
}
