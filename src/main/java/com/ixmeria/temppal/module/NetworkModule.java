/*
 * Creates a new LocationTracker from the stored Context on every provideNetwork call, without
 * caching.
 */
package com.ixmeria.temppal.module;

import android.content.Context;

import com.ixmeria.temppal.service.LocationTracker;

public class NetworkModule {
    private final Context context;

    public NetworkModule(Context context) {
        this.context = context;
    }

    public LocationTracker provideNetwork() {
        return new LocationTracker(context);
    }
}
