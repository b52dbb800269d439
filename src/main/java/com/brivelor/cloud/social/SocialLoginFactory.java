package com.brivelor.cloud.social;

public class SocialLoginFactory {

    /**
     * Gets the Social Network Service interface for Faebook.
     * @return Interface for Facebook.
     */
    public static FacebookLogin facebook() {
        // Each call returns a new instance with its own thread pool.
        return FacebookLogin.create();
    }

}
