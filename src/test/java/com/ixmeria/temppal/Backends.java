package com.ixmeria.temppal;

import com.ixmeria.temppal.cloudserver.CloudServer;
import com.ixmeria.temppal.geocoding.GeocodingServer;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in backends on this machine (cloud and geocoding), started once for the test JVM on
 * free ports. MyApp reads their addresses from the system properties set here, so a test calls
 * start() in @BeforeClass, before its first Application is created. waitFor runs the main looper
 * while the app's background work (network, Rx timers) finishes.
 */
public final class Backends {
    public static CloudServer cloud;
    public static GeocodingServer geocoding;

    public static synchronized void start() throws IOException {
        if (cloud != null) return;
        cloud = CloudServer.start(0);
        geocoding = GeocodingServer.start(0);
        System.setProperty("cloud_base_url", cloud.baseUrl());
        System.setProperty("geocoding_base_url", geocoding.baseUrl());
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
            Thread.sleep(20);
        }
    }

    /** A phone whose user let the app read the notification tone the alerts play. */
    public static void phoneWithATone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, "content://media/internal/audio/media/7");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
