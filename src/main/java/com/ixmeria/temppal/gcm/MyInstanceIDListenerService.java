package com.ixmeria.temppal.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {


    /**
     * Runs when the token is rotated; registration is repeated so the new token is passed on and
     * the topics are subscribed again.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and register it again.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);

    }
}
