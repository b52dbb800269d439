/*
 * Runs the server side of a social login or account link. A provider subclass supplies the token
 * JSON, content types and integration name, and this class posts the token and reports the outcome
 * through a CallbackAdapter. performLogin and performLink each submit the network work to a thread
 * pool but then wait on the Future, so the caller's thread blocks until the request and the user
 * refresh finish. A login first logs out any current user, then stores the new session token,
 * refresh token and expiry globally before returning the refreshed user. A link posts with the
 * current user's auth headers and refreshes that user.
 */
package com.brivelor.cloud.social;

import android.net.Uri;
import android.os.Bundle;

import com.brivelor.cloud.core.AppConfig;
import com.brivelor.cloud.core.GroupUtils;
import com.brivelor.cloud.core.SocialTokenStore;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.callback.CallbackAdapter;
import com.brivelor.cloud.core.exception.KiiJsonException;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.CloudException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;
import com.brivelor.cloud.core.exception.network.HttpResponseException;
import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.net.HttpResponseData;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SocialLoginBase {
    public static enum AuthAction {
        LOGIN,
        LINK
    };

    private ThreadPoolExecutor executor;

    protected SocialLoginBase() {
        // Ten core threads, a queue of ten and no practical upper limit. Once ten tasks run and
        // ten wait, further submissions start extra threads instead of being rejected. Those extra
        // threads have a Long.MAX_VALUE millisecond keep-alive, so they effectively never time
        // out.
        executor = new ThreadPoolExecutor(10, Integer.MAX_VALUE,
                Long.MAX_VALUE, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(10));
    }

    protected void performLogin(final JSONObject object, final CallbackAdapter callback) {
        // authenticate fills this bundle on the worker thread, and saveAuthToken reads it
        // afterwards; future.get() keeps the two in that order.
        final Bundle bundle = new Bundle();
        Callable<User> authTask = new Callable<User>() {
            @Override
            public User call() throws Exception {
                return callLogin();
            }

            public User callLogin() throws CloudException, HttpResponseException, IOException {
                return authenticate(object, callback, bundle);
            }
        };

        Future<User> future = executor.submit(authTask);
        User user = null;
        try {
            // Blocks until authentication finishes. saveAuthToken then reads the token from the
            // request JSON, which may by now also hold expiresAt.
            user = future.get();
            saveAuthToken(object, bundle);
            callback.onError(getProvider(), user, null);
        } catch (InterruptedException e) {
            callback.onError(getProvider(), null, e);
        } catch (ExecutionException e) {
            // Unwraps the exception that the task threw, so the callback gets, for example, a
            // KiiJsonException for a malformed response rather than the ExecutionException
            // wrapper.
            if(e.getCause() != null) {
                callback.onError(getProvider(), null, (Exception)e.getCause());
            } else {
                callback.onError(getProvider(), null, e);
            }
        }
    }

    private User authenticate(JSONObject requestJson, CallbackAdapter callback, Bundle bundle)
            throws InvalidRequestException, AuthenticationException, ApiException, ConflictException, ServerErrorException, ForbiddenException, IOException, HttpResponseException {

        // clear the current user data
        if(User.getCurrentUser() != null) {
            User.logOut();
        }

        long expiresAt = AppConfig.getTokenExpiration();
        // Only a positive configured expiration is sent. Its expiresAt value comes from
        // GroupUtils.addSeconds applied to that setting and the current time in milliseconds. This
        // changes the caller's request JSON.
        if(expiresAt > 0) {
            try {
                requestJson.put("expiresAt", GroupUtils.addSeconds(expiresAt, System.currentTimeMillis()));
            } catch (JSONException e) {
                // Do nothing
            }
        }

        HttpResponseData response;
        try {
            response = sendAuthRequest(requestJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Token is invalid");
        }

        if(response == null) {
            throw new KiiJsonException("Response format is null");
        }

        try {
            // id, access_token, new_user_created and expires_in are required, and a missing one
            // becomes a KiiJsonException; refresh_token is optional and is stored as null when
            // absent.
            JSONObject json = new JSONObject(response.body);
            String userID = json.getString("id");
            String accessToken = json.getString("access_token");
            String refreshKey = json.optString("refresh_token", null);
            String userUri = NetUtils.buildPath("kiicloud://", "users", userID);
            bundle.putBoolean("kii_new_user", json.getBoolean("new_user_created"));
            long expiresInSeconds = json.getLong("expires_in");
            long tokenExpiresAt = GroupUtils.addSeconds(expiresInSeconds, System.currentTimeMillis());
            User user = User.createByUri(Uri.parse(userUri));
            GroupUtils.addToCache(user);
            // The session token, refresh key and expiry are stored globally before user.refresh()
            // runs, so they are already in place for that call.
            DefaultHttpRequester.setAccessToken(accessToken);
            SocialTokenStore.setRefreshToken(refreshKey);
            SocialTokenStore.setTokenExpiresAt(tokenExpiresAt);
            user.refresh();
            return user;
        } catch (JSONException e) {
            throw new KiiJsonException("Response format is invalid");
        }
    }

    private HttpResponseData sendAuthRequest(JSONObject token)
            throws InvalidRequestException, AuthenticationException, ApiException, ConflictException, ServerErrorException, ForbiddenException, IOException, HttpResponseException, JSONException {
        // Posts to the base URL's apps/<appId>/integration/<integration name> path with app id and
        // key headers and the provider's auth content type; no user auth headers are added.
        String url = NetUtils.buildPath(AppConfig.getBaseUrl(), "apps", AppConfig.getAppId(), "integration", getIntegrationName());
        HttpPost request = new HttpPost(url);
        request.setHeader("X-Kii-AppID", AppConfig.getAppId());
        request.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
        request.setHeader("Content-Type", getAuthContentType());
        StringEntity reqEntity = new StringEntity(token.toString(), "UTF-8");
        request.setEntity(reqEntity);

        return DefaultHttpRequester.getInstance().execute2(request);
    }

    protected void performLink(final JSONObject object, final CallbackAdapter callback) {
        Callable<User> authTask = new Callable<User>() {
            @Override
            public User call() throws Exception {
                return callLogin();
            }

            public User callLogin() throws CloudException, HttpResponseException, IOException {
                return linkAccount(object, callback);
            }
        };

        Future<User> future = executor.submit(authTask);
        User user = null;
        try {
            user = future.get();
            saveLinkToken(object);
            callback.onFinish(getProvider(), user, null);
        } catch (InterruptedException e) {
            // On failure the link callback receives whoever is the current user, where login
            // passes null.
            callback.onFinish(getProvider(), User.getCurrentUser(), e);
        } catch (ExecutionException e) {
            if(e.getCause() != null) {
                callback.onFinish(getProvider(), User.getCurrentUser(), (Exception)e.getCause());
            } else {
                callback.onFinish(getProvider(), User.getCurrentUser(), e);
            }
        }
    }

    private User linkAccount(JSONObject requestJson, CallbackAdapter callback)
            throws InvalidRequestException, AuthenticationException, ApiException, ConflictException, ServerErrorException, ForbiddenException, IOException, HttpResponseException {
        try {
            // A JSONException from building the request is raised as IllegalArgumentException.
            return sendLinkRequest(requestJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Token is invalid");
        }
    }

    private User sendLinkRequest(JSONObject token)
            throws InvalidRequestException, AuthenticationException, ApiException, ConflictException, ServerErrorException, ForbiddenException, IOException, HttpResponseException, JSONException {
        // Posts to the base URL's apps/<appId>/users/me/<integration name>/link path, with the
        // current user's auth headers added.
        String url = NetUtils.buildPath(AppConfig.getBaseUrl(), "apps", AppConfig.getAppId(), "users", "me", getIntegrationName(), "link");
        HttpPost request = new HttpPost(url);
        request.setHeader("X-Kii-AppID", AppConfig.getAppId());
        request.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
        DefaultHttpRequester.addAuthHeaders(request);
        request.setHeader("Content-Type", getLinkContentType());
        StringEntity reqEntity = new StringEntity(token.toString(), "UTF-8");
        request.setEntity(reqEntity);

        // The response body is not read. Success means execute2 returned without throwing, and the
        // result is the current user after refresh().
        DefaultHttpRequester.getInstance().execute2(request);
        User user = User.getCurrentUser();
        user.refresh();
        return user;
    }

    /**
     * Reports a failure in the same shape the perform methods use: LOGIN gets onError with no
     * user, and LINK gets onFinish with the current user.
     */
    protected void notifyFailure(CallbackAdapter callback, Exception exception, AuthAction action) {
        if (action == AuthAction.LOGIN) {
            callback.onError(getProvider(), null, exception);
        } else {
            callback.onFinish(getProvider(), User.getCurrentUser(), exception);
        }
    }

    /**
     * Provider hooks: the content types, the provider enum, the integration path name and how a
     * successful token is saved.
     */
    protected abstract String getAuthContentType();
    protected abstract String getLinkContentType();
    protected abstract SocialLogin.SocialProvider getProvider();
    protected abstract String getIntegrationName();
    protected abstract void saveAuthToken(JSONObject authToken, Bundle bundle);
    protected abstract void saveLinkToken(JSONObject authToken);
}
