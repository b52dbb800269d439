package com.ixmeria.temppal.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A token refresh registers the push token again: it is installed for the reader (the cloud's
 * current user), so the reader's topic messages are kept for it, and /topics/global is joined.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void tokenRefreshInstallsTheTokenForTheReaderAndJoinsGlobal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudUser ben = CloudUser.elsewhere("Ben");
        CloudUser anna = CloudUser.here("Anna");

        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        String token = Push.register(shadowOf(app).getNextStartedService());

        Push.send(ben, anna, false, "hello", "monitorUserName", ben.login);
        assertEquals(1, Backends.cloud.takeMessages(token).size());
        assertTrue(GcmListenerService.deliverMessage(app, "/topics/global", new Bundle()));
    }
}
