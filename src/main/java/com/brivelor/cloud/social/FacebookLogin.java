/*
 * Facebook variant of the social login flow. It takes the Facebook access token from the caller's
 * options Bundle, wraps it as {"accessToken": ...} and hands it to the shared login or link logic
 * in SocialLoginBase. The base class then calls back into this class for the request content types
 * and for the integration name used in the URL. It also calls back to save the token through
 * SocialTokenStore after a successful call.
 */
package com.brivelor.cloud.social;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivelor.cloud.core.SocialTokenStore;
import com.brivelor.cloud.core.callback.CallbackAdapter;
import com.brivelor.cloud.core.utils.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin extends SocialLoginBase implements SocialLogin {
    private final static SocialProvider provider = SocialProvider.FACEBOOK;

    private FacebookLogin() {
        // do nothing
    }

    static FacebookLogin create() {
        return new FacebookLogin();
    }

    @Override
    public void login(Activity activity, Bundle options, final CallbackAdapter callback) {
        // Throws IllegalArgumentException before any request is made when the bundle is null or
        // has an empty "access_token".
        validateOptions(options);
        JSONObject json = new JSONObject();
        try {
            json.put("accessToken", options.getString("access_token"));
        } catch (JSONException e) {
            // do nothing
        }
        performLogin(json, callback);
    }

    @Override
    public void link(Activity activity, Bundle options, final CallbackAdapter callback) {
        // The linking flag in NetUtils is set before the options are checked.
        NetUtils.setLinking(true);
        validateOptions(options);
        JSONObject json = new JSONObject();
        try {
            json.put("accessToken", options.getString("access_token"));
        } catch (JSONException e) {
            // do nothing
        }
        performLink(json, callback);
    }

    private void validateOptions(Bundle options) {
        if(options == null) {
            throw new IllegalArgumentException("Opitons is null or empty");
        }

        if(TextUtils.isEmpty(options.getString("access_token"))) {
            throw new IllegalArgumentException("Options should contain Facebook access token");
        }
    }

    @Override
    protected void saveAuthToken(JSONObject authToken, Bundle bundle) {
        try {
            // The token is read back from the request JSON under "accessToken" and stored under
            // "access_token" in the bundle that authenticate filled, so the saved bundle also
            // carries the kii_new_user flag.
            bundle.putString("access_token",authToken.getString("accessToken"));
            SocialTokenStore.saveToken(provider, bundle);
        } catch (JSONException e) {
            // do nothing
        }
    }

    @Override
    protected void saveLinkToken(JSONObject authToken) {
        try {
            Bundle bundle = new Bundle();
            // Linking produces no result bundle, so a fresh one holds only the token.
            bundle.putString("access_token",authToken.getString("accessToken"));
            SocialTokenStore.saveToken(provider, bundle);
        } catch (JSONException e) {
            // do nothing
        }
    }

    protected SocialProvider getProvider() {
        return this.provider;
    }

    protected String getAuthContentType() {
        return "application/vnd.kii.AuthTokenFacebookRequest+json";
    }

    protected String getLinkContentType() {
        return "application/vnd.kii.LinkFacebookRequest+json";
    }

    protected String getIntegrationName() {
        return "facebook";
    }
}
