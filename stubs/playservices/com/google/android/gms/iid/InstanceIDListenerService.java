/*
 * Stand-in for Google Play services' InstanceIDListenerService: the service whose onTokenRefresh()
 * runs when the app's token is renewed.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
