/*
 * Stand-in for Google Play services' GcmPubSub: keeps the topics this app subscribed to (in its
 * own preferences), so that only their topic messages are handed to the app.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final String TOPICS = "topics";
    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.gcm.GcmPubSub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Set<String> topics = new HashSet<>(preferences.getStringSet(TOPICS, new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet(TOPICS, topics).apply();
    }

    boolean isSubscribed(String topic) {
        return preferences.getStringSet(TOPICS, new HashSet<String>()).contains(topic);
    }
}
