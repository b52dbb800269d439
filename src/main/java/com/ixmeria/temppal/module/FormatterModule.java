/*
 * Creates a new TemperatureSyncManager per call; the stored Context is not passed to it.
 */
package com.ixmeria.temppal.module;

import android.content.Context;

import com.ixmeria.temppal.service.TemperatureSyncManager;

public class FormatterModule {
    private final Context context;

    public FormatterModule(Context context) {
        this.context = context;
    }

    public TemperatureSyncManager provideFormatter() {
        return new TemperatureSyncManager();
    }
}
