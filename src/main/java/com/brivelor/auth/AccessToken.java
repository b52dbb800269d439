/*
 * Turns a successful authorization response into an access token with an absolute expiry time, an
 * optional refresh token and a set of granted scopes, or rejects it by returning null. It also
 * writes and reads itself through a Parcel, and both directions use the same field order.
 */
package com.brivelor.auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An access token together with the time it expires, an optional refresh token
 * and the set of scopes that were granted to it.
 */
class AccessToken implements Parcelable {

    final String accessToken;
    final long expiresAt;
    final Set<String> scopes;
    final String refreshToken;

    private AccessToken(String accessToken, long expiresAt, String refreshToken, Set<String> scopes) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
        this.refreshToken = refreshToken;
        this.scopes = scopes;
    }


    /**
     * Generates a AccessToken information from a successful authorization response.
     *
     * @param json The json
     * @return An AccessToken object, or null if the token, expiry, refresh token or scope is invalid
     */
    static AccessToken fromJson(JSONObject json) throws JSONException {
        String accessToken = json.getString("access_token");
        String expiresIn = json.getString("expires_in");
        String refreshToken = json.optString("refresh_token", null);
        String scope = json.getString("scope");

        long expiresAt = 0;
        if (expiresIn != null) {
            // The expires_in value is in seconds and becomes an absolute time in milliseconds; for
            // example, "3600" gives the current time plus 3,600,000 ms.
            expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        }
        Set<String> scopes = new HashSet<String>();
        // The split is on single spaces, so "read  write read" yields "read", "", "write", "read",
        // and the loop keeps only {read, write}.
        String[] splitScopes = scope.split(" ");
        for (String scop : splitScopes) {
            if (!TextUtils.isEmpty(scop) && !scopes.contains(scop)) {
                scopes.add(scop);
            }
        }

        // A missing refresh token (null) is accepted, but one that is present and empty is not; an
        // expiry that is zero or negative rejects the token.
        if (TextUtils.isEmpty(accessToken)
                || expiresAt <= 0
                || "".equals(refreshToken)
                || TextUtils.isEmpty(scope)) {
            return null;
        }
        return new AccessToken(accessToken, expiresAt, refreshToken, scopes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in createFromParcel, or the values will be
        // read into the wrong fields.
        dest.writeString(accessToken);
        dest.writeLong(expiresAt);
        dest.writeString(refreshToken);
        dest.writeStringArray(scopes.toArray(new String[0]));
    }

    public static final Parcelable.Creator<AccessToken> CREATOR = new Parcelable.Creator<AccessToken>() {
        public AccessToken createFromParcel(Parcel source) {
            String token = source.readString();
            long expires = source.readLong();
            String refreshToken = source.readString();
            // The scopes are rebuilt into a new HashSet from the array written by writeToParcel.
            Set<String> scopes = new HashSet<String>(Arrays.asList(source.createStringArray()));
            return new AccessToken(token, expires, refreshToken, scopes);
        }

        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };

}
