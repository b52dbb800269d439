/*
 * Wraps an HttpRequester in a dynamic proxy that may refresh the current user's access token and
 * rewrite the Authorization header before every call carrying an HttpUriRequest. The handler finds
 * the first request argument, runs refreshTokenIfNeeded, then invokes the same method on the
 * wrapped requester. Failures from that call are unwrapped so callers see the original exception,
 * and a WRONG_TOKEN error code clears the stored session first.
 */
package com.brivelor.cloud.core;

import com.brivelor.cloud.core.exception.TokenException;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.TokenExpiredException;
import com.brivelor.cloud.core.net.HttpRequester;
import com.brivelor.cloud.analytics.upload.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.http.client.methods.HttpUriRequest;

public class TokenProxy {

	public static HttpRequester wrap(HttpRequester target) {
		return (HttpRequester) new TokenProxy(target).proxy;
	}

	private final HttpRequester delegate;

	private final Object proxy;

	private TokenProxy(HttpRequester delegate) {
		this.delegate = delegate;
		this.proxy = Proxy.newProxyInstance(HttpRequester.class.getClassLoader(), new Class<?>[] { HttpRequester.class },
				new DelegatingInvocationHandler());
	}

	/**
	 * Static and synchronized, so concurrent calls through any wrapped requester run these checks
	 * one at a time. Requests without an Authorization header, or sessions with refresh disabled
	 * or no refresh token, pass through untouched.
	 */
	private synchronized static void refreshTokenIfNeeded(HttpUriRequest request) throws IOException, TokenException {
		try {
			if (!AppConfig.isTokenRefreshEnabled()) {
				return;
			}

			if (!request.containsHeader("Authorization")) {
				return;
			}

			String uid = null;
			if (request.containsHeader("X-Kii-TokenOwnerUserID")) {
				uid = request.getFirstHeader("X-Kii-TokenOwnerUserID").getValue();
			}
			if (AppConfig.getRefreshToken() == null) {
				return;
			}

			// token still valid for more than five minutes
			if (User.getCurrent().getExpiresAt() > System.currentTimeMillis() + 300000L) {
				// A token-owner header naming a different user leaves the request's own token in
				// place; otherwise the current token is written.
				if (uid == null || AppConfig.getCurrentUser().getID().equals(uid)) {
					setAuthorizationHeader(request);
				}
				return;
			}

			// Example: a token expiring 200000 ms from now fails the 300000 ms margin above and is
			// refreshed here. A rejected refresh clears the session and surfaces as
			// TokenExpiredException.
			try {
				if ((uid == null) || (AppConfig.getCurrentUser().getID().equals(uid))) {
					Logger.logInfo("KiiCloudHttpEngineProxy", "Refresh access token automatically.");
					AppConfig.getCurrentUser().refreshAccessToken();
					setAuthorizationHeader(request);
				}
			} catch (InvalidRequestException e) {
				AppConfig.clearSession();
				throw new TokenExpiredException(e);
			}
		} finally {
			// Runs on every path, including early returns and failures, so the owner header is
			// gone before the wrapped requester sends the request.
			request.removeHeaders("X-Kii-TokenOwnerUserID");
		}
	}

	private static HttpUriRequest findHttpRequest(Object[] args) {
		if (args == null) {
			return null;
		}
		for (Object arg : args) {
			if (arg instanceof HttpUriRequest) {
				return (HttpUriRequest) arg;
			}
		}
		return null;
	}

	private static void setAuthorizationHeader(HttpUriRequest request) {
		request.setHeader("Authorization", "Bearer " + AppConfig.getCurrentUser().getAccessToken());
	}

	private class DelegatingInvocationHandler implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			HttpUriRequest req = TokenProxy.findHttpRequest(args);
			if (req != null) {
				TokenProxy.refreshTokenIfNeeded(req);
			}
			try {
				// Method.invoke wraps any exception from the target in InvocationTargetException;
				// rethrowing its cause keeps checked exceptions such as ApiException intact for
				// callers.
				return method.invoke(TokenProxy.this.delegate, args);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getTargetException();
				if (((cause instanceof ApiException)) && ("WRONG_TOKEN".equals(((ApiException) cause).getErrorCode()))) {
					AppConfig.clearSession();
				}
				throw cause;
			}
		}
	}
}
