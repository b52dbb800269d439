/*
 * Declares the login and link operations that each social provider offers, and the provider enum.
 * The enum is Parcelable so it can travel in Android Bundles and Intents.
 */
package com.brivelor.cloud.social;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivelor.cloud.core.callback.CallbackAdapter;

public interface SocialLogin {
    public void login(Activity activity, Bundle options, final CallbackAdapter callback);
    public void link(Activity activity, Bundle options, final CallbackAdapter callback);

    static enum SocialProvider implements Parcelable {
        FACEBOOK,
        TWITTER,
        PHOTOCOLLE,
        RENREN,
        QQ,
        SOCIALNETWORK_CONNECTOR;

        public static final Parcelable.Creator<SocialProvider> CREATOR = new Parcelable.Creator<SocialProvider>() {
            @Override
            public SocialProvider createFromParcel(Parcel source) {
                // Reads back the constant name written by writeToParcel; a string that names no
                // constant makes valueOf throw IllegalArgumentException.
                return SocialProvider.valueOf(source.readString());
            }

            @Override
            public SocialProvider[] newArray(int size) {
                return new SocialProvider[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so this returns 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name());
        }
    }
}
