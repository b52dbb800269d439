/*
 * Holds a Context and creates a new TemperatureAlertManager with it on every provideClient call,
 * with no caching.
 */
package com.ixmeria.temppal.module;

import android.content.Context;

import com.ixmeria.temppal.service.TemperatureAlertManager;

public class ClientModule {
    private final Context context;

    public ClientModule(Context context) {
        this.context = context;
    }

    public TemperatureAlertManager provideClient() {
        return new TemperatureAlertManager(context);
    }
}
