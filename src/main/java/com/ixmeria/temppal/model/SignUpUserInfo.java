/*
 * Mutable holder that the form fills through setters and that validation reads through getters;
 * valueObservable lets an Rx chain read the values at the moment it subscribes.
 */
package com.ixmeria.temppal.model;

import rx.Observable;
import rx.functions.Func0;

/**
 * The sign-up form's values. Fields start empty, never null, because validation compares them.
 */
public class SignUpUserInfo {
    /**
     * Because of these empty defaults, a getter returns null only after its setter was given null.
     */
    private String userId = "";
    private String password = "";
    private String confirmPassword = "";
    private String displayName = "";
    private String email = "";

    /**
     * Each call wraps this same instance, not a snapshot of its fields.
     */
    public Observable<SignUpUserInfo> valueObservable() {
        // defer calls just at each subscription, so a chain subscribed after the form has changed
        // sees the new field values.
        return Observable.defer(new Func0<Observable<SignUpUserInfo>>() {
            @Override
            public Observable<SignUpUserInfo> call() {
                return Observable.just(SignUpUserInfo.this);
            }
        });
    }

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getConfirmPassword() { return confirmPassword; }

    public void setConfirmPassword(String confirmPassword) { this.confirmPassword = confirmPassword; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }
}
