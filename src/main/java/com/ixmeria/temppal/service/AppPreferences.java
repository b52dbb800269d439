/*
 * Reads and writes the reader user's token, ID and quick-start flag in the private
 * TEMP_PAL_PREFERENCE file, fetching the preferences anew for each call. Writes use apply, so they
 * are saved asynchronously.
 */
package com.ixmeria.temppal.service;

import android.content.Context;

public class AppPreferences {
    private final Context context;

    public AppPreferences(Context ctx) {
        context = ctx;
    }

    public enum TemperatureUnit {
        Celsius, Fahrenheit;
        private static TemperatureUnit[] UNITS = values();
        public TemperatureUnit next() {
            // Cycles through the units in declaration order and wraps at the end: Celsius (ordinal
            // 0) gives 1, which is Fahrenheit; Fahrenheit gives 2 % 2 = 0, which is Celsius.
            return UNITS[(this.ordinal() + 1) % UNITS.length];
        }
    }

    /**
     * Returns an empty string when no token has been stored.
     */
    public String getReaderUserToken() {
        return context.getSharedPreferences("TEMP_PAL_PREFERENCE", Context.MODE_PRIVATE)
                .getString("readerUserToken","");
    }

    public void setReaderUserToken(String accessToken) {
        context.getSharedPreferences("TEMP_PAL_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putString("readerUserToken", accessToken).apply();
    }

    /**
     * Returns an empty string until setReaderUserId stores a value.
     */
    public String getReaderUserId() {
        return context.getSharedPreferences("TEMP_PAL_PREFERENCE", Context.MODE_PRIVATE)
                .getString("readerUserId","");
    }

    public void setReaderUserId(String UserId) {
        context.getSharedPreferences("TEMP_PAL_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putString("readerUserId", UserId).apply();
    }

    /**
     * Defaults to false until setSkipQuickStart stores a value.
     */
    public Boolean getSkipQuickStart() {
        return context.getSharedPreferences("TEMP_PAL_PREFERENCE", Context.MODE_PRIVATE)
                .getBoolean("skipQuickStart",false);
    }

    /**
     * putBoolean takes a primitive, so passing a null Boolean throws NullPointerException on
     * unboxing.
     */
    public void setSkipQuickStart(Boolean skipQuickStart) {
        context.getSharedPreferences("TEMP_PAL_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putBoolean("skipQuickStart", skipQuickStart).apply();
    }
}
