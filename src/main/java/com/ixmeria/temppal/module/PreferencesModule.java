/*
 * Creates a new AppPreferences around the stored Context on every providePreferences call.
 */
package com.ixmeria.temppal.module;

import android.content.Context;

import com.ixmeria.temppal.service.AppPreferences;

public class PreferencesModule {
    private final Context context;

    public PreferencesModule(Context context) {
        this.context = context;
    }

    public AppPreferences providePreferences() {
        return new AppPreferences(context);
    }
}
