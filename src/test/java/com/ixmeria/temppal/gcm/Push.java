package com.ixmeria.temppal.gcm;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.brivelor.cloud.core.User;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a0_not_in_doc.SplashActivity;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.KiiRepository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push path between the cloud stand-in and the app. GCM is not here, so deliver() does its
 * part: it hands the messages the cloud keeps for this device's token to the app's listener, the
 * message's "data" entries as string extras, from the sender ID, and only when its "gcm" part is
 * enabled.
 */
final class Push {

    /** Runs the registration service the app started (Intent from getNextStartedService); returns the token. */
    static String register(Intent started) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        Backends.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        return InstanceID.getInstance(app).getToken(app.getString(R.string.GCM_SENDER_ID), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    /** The launcher's registration: SplashActivity makes the reader account, then starts the service. */
    static String registerAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Backends.waitFor(() -> splash.get().isFinishing());
        splash.destroy();
        return register(shadowOf(app).getNextStartedService());
    }

    /**
     * Sends to the "contact_<login>" topic of to as another user does (that user the SDK's current
     * one), then makes this phone's reader current again.
     */
    static void send(CloudUser sender, CloudUser to, boolean withData, String alertBody, String... kvs) {
        KiiRepository.INSTANCE.fetchUser(sender.user.getAccessToken()).toBlocking().single();
        User target = KiiRepository.INSTANCE.fetchUserByName(to.login).toBlocking().single();
        (withData ? KiiRepository.INSTANCE.sendTopicMessageWithData(target, "contact_" + to.login, alertBody, kvs)
                : KiiRepository.INSTANCE.sendTopicMessage(target, "contact_" + to.login, alertBody, kvs)).toBlocking().single();
        KiiRepository.INSTANCE.fetchUser(new AppPreferences(RuntimeEnvironment.getApplication()).getReaderUserToken()).toBlocking().single();
    }

    /** Delivers the messages the cloud keeps for this token; returns how many reached the app. */
    static int deliver(String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int delivered = 0;
        for (JsonObject taken : Backends.cloud.takeMessages(token)) {
            JsonObject message = taken.getAsJsonObject("message");
            if (!message.getAsJsonObject("gcm").get("enabled").getAsBoolean()) continue;
            Bundle data = new Bundle();
            for (Map.Entry<String, JsonElement> e : message.getAsJsonObject("data").entrySet()) {
                data.putString(e.getKey(), e.getValue().getAsString());
            }
            if (GcmListenerService.deliverMessage(app, app.getString(R.string.GCM_SENDER_ID), data)) delivered++;
        }
        return delivered;
    }
}
