/*
 * Runs on a worker thread. It fetches a GCM token for the configured sender, hands it to User's
 * push installation and subscribes it to each topic. It records success or failure in the default
 * shared preferences, then broadcasts registrationComplete locally in either case.
 */
package com.ixmeria.temppal.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.ixmeria.temppal.R;
import com.brivelor.cloud.core.User;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String[] topics = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Locking on the interned literal keeps token fetches and uploads sequential; the same
            // literal used anywhere else shares this lock.
            synchronized ("RegIntentService") {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.GCM_SENDER_ID),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                // sentTokenToServer becomes true only if this upload and every topic subscription
                // finish without throwing; any exception goes to the catch, which stores false.
                User.pushInstallation(false).onRegistrationId(token);

                subscribeTopics(token);

                // mark the token as sent
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }
        } catch (Exception e) {
            // mark the token as not sent
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics) {
            // Each topic becomes /topics/<name>, here only /topics/global.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
