/*
 * Stand-in for the Facebook SDK's GraphRequest: a /me request answered from the account set on
 * FacebookSdk (status 200 with the asked fields of its profile for its token, 400 otherwise).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, after the caller returns. */
    public void executeAsync() {
        // Unlike the SDK, whose executeAsync returns a GraphRequestAsyncTask, this returns nothing
        // and answers only a token equal to FacebookSdk's current account token.
        final JSONObject me = accessToken != null && accessToken.getToken().equals(FacebookSdk.accountToken) ? profile() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me != null ? 200 : 400));
            }
        });
    }

    private JSONObject profile() {
        String fields = parameters.getString("fields", "id");
        List<String> asked = Arrays.asList(fields.split(","));
        JSONObject me = new JSONObject();
        try {
            me.put("id", FacebookSdk.accountUserId);
            if (asked.contains("email")) {
                me.putOpt("email", FacebookSdk.accountEmail);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
        return me;
    }
}
