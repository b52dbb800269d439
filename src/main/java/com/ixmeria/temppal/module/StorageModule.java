/*
 * Creates a new BleManager from the stored Context on every provideStorage call.
 */
package com.ixmeria.temppal.module;

import android.content.Context;

import com.ixmeria.temppal.service.BleManager;

public class StorageModule {
    private final Context context;

    public StorageModule(Context context) {
        this.context = context;
    }

    public BleManager provideStorage() {
        return new BleManager(context);
    }
}
