/*
 * Application start-up in a fixed order: the Realm database with its schema and migration, then
 * the cloud SDK and the geocoding address read from settings, then a listener that records the
 * foreground activity, and last the dependency component, which injects this object's fields. The
 * static instance and appComponent are set during onCreate, so getAppComponent and
 * isNetworkConnected give usable results only once onCreate has run. Each setting is a string
 * resource unless a system property of the same name overrides it.
 */
package com.ixmeria.temppal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.brivelor.cloud.core.AppConfig;
import com.ixmeria.temppal.component.AppComponent;
import com.ixmeria.temppal.component.AppComponentBuilder;
import com.ixmeria.temppal.model.realm_model.Migration;
import com.ixmeria.temppal.module.ClientModule;
import com.ixmeria.temppal.module.FormatterModule;
import com.ixmeria.temppal.module.NetworkModule;
import com.ixmeria.temppal.module.PreferencesModule;
import com.ixmeria.temppal.module.StorageModule;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application: sets up the local database and the cloud SDK, builds the dependency component,
 * and keeps track of the activity in the foreground.
 * The backend addresses are settings: string resources, each overridden by the system property of
 * the same name (the start and the tests point them at the stand-ins on this machine).
 */
public class MyApp extends Application {
    /**
     * Set first in onCreate; isNetworkConnected reads it statically to reach the system service.
     */
    private static MyApp instance;
    private static AppComponent appComponent;
    /** Where AddressResolver sends its reverse-geocoding requests. */
    public static String geocodingBaseUrl;

    /**
     * Filled by appComponent.inject at the end of onCreate and null until then.
     */
    BleManager bleManager;
    AppPreferences appPreferences;
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Realm.init has to come before the default configuration is set or any Realm is opened.
        Realm.init(this);
        // Schema version 2 with Migration means databases written under an older version are
        // upgraded by Migration instead of failing to open.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(2)
                .migration(new Migration())
                .build());

        // The SDK is set up before the component is built, since NetUtils.checkInit rejects calls
        // while the app id or base URL is empty.
        AppConfig.initialize(setting("cloud_app_id", R.string.cloud_app_id),
                setting("cloud_app_key", R.string.cloud_app_key),
                setting("cloud_base_url", R.string.cloud_base_url));
        geocodingBaseUrl = setting("geocoding_base_url", R.string.geocoding_base_url);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The field is cleared only when the paused activity is still the recorded one, so
                // a pause arriving after another activity has resumed does not erase the new one.
                if (currentActivity == activity) currentActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        appComponent = AppComponentBuilder.builder()
                .storageModule(new StorageModule(this))
                .preferencesModule(new PreferencesModule(this))
                .networkModule(new NetworkModule(this))
                .clientModule(new ClientModule(this))
                .formatterModule(new FormatterModule(this))
                .build();
        // Injection runs last, after the SDK, the database and the listener are ready.
        appComponent.inject(this);
    }

    private String setting(String name, int defaultId) {
        // The resource is always read, even when the property is set. For example, setting the
        // system property cloud_base_url replaces R.string.cloud_base_url.
        return System.getProperty(name, getString(defaultId));
    }

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    public static boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no active network, which gives false.
        NetworkInfo info = ((ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The activity in the foreground, or null when none is. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
