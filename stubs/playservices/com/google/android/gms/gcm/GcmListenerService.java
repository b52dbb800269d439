/*
 * Stand-in for Google Play services' GcmListenerService. No GCM connection exists here: the start
 * or a test hands each push message (for example one the cloud stand-in keeps for this device)
 * to deliverMessage, which runs onMessageReceived of the app's registered listener service on the
 * caller's thread. A message sent to a topic ("/topics/...") reaches the app only after it
 * subscribed to that topic through GcmPubSub.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Hands a push message to the GcmListenerService declared in the app's manifest. Returns false
     * when the app has none or has not subscribed to the message's topic.
     */
    public static boolean deliverMessage(Context context, String from, Bundle data) throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        if (from.startsWith("/topics/") && !GcmPubSub.getInstance(context).isSubscribed(from)) {
            return false;
        }
        ServiceInfo[] services = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo serviceInfo : services == null ? new ServiceInfo[0] : services) {
            Class<?> serviceClass = Class.forName(serviceInfo.name);
            if (GcmListenerService.class.isAssignableFrom(serviceClass)) {
                GcmListenerService service = (GcmListenerService) serviceClass.newInstance();
                service.attachBaseContext(context.getApplicationContext());
                service.onCreate();
                service.onMessageReceived(from, data);
                service.onDestroy();
                return true;
            }
        }
        return false;
    }
}
