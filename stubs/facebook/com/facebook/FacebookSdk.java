/*
 * Stand-in for the Facebook SDK's FacebookSdk: the Facebook sign-in service cannot be reached here.
 * It holds the Facebook account (token, user id, e-mail) that the start or a test gives it; a
 * sign-in answers with this account and is cancelled while none is set.
 */
package com.facebook;

public final class FacebookSdk {

    static String accountToken;
    static String accountUserId;
    static String accountEmail;

    private FacebookSdk() {
    }

    /**
     * Sets the account the next sign-in answers with (a null token makes sign-ins cancel) and
     * drops the current token, as a new user on the device would.
     */
    public static void setAccount(String token, String userId, String email) {
        accountToken = token;
        accountUserId = userId;
        accountEmail = email;
        AccessToken.setCurrentAccessToken(null);
    }

    /** The token a sign-in is granted now, or null when no account is set. */
    public static AccessToken getAccountToken() {
        return accountToken == null ? null : new AccessToken(accountToken, accountUserId);
    }
}
