package com.ixmeria.temppal.event;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Caches one formatter per pattern key in a plain HashMap with no locking or eviction.
 */
public enum DateFormatCache {
    INSTANCE;

    private Map<String, org.a.a.e.b_2> dateFormatters;

    DateFormatCache() {
        dateFormatters = new HashMap<>();
    }

    public String format(String key, org.a.a.b_2 date) {
        if (dateFormatters.get(key) == null) {
            // The locale is fixed at first use of a key, so a later change of the default locale
            // does not reach cached formatters.
            org.a.a.e.b_2 formatter = org.a.a.e.a_2.hY(key).g(Locale.getDefault());
            dateFormatters.put(key, formatter);
            return formatter.f(date);
        } else {
            return dateFormatters.get(key).f(date);
        }
    }

    public String formatDate(String key, Date date) {
        if (dateFormatters.get(key) == null) {
            org.a.a.e.b_2 formatter = org.a.a.e.a_2.hY(key).g(Locale.getDefault());
            dateFormatters.put(key, formatter);
            return formatter.f(new org.a.a.b_2(date));
        } else {
            return dateFormatters.get(key).f(new org.a.a.b_2(date));
        }
    }

    public org.a.a.e.b_2 getFormatter(String key) {
        if (dateFormatters.get(key) == null) {
            org.a.a.e.b_2 formatter = org.a.a.e.a_2.hY(key).g(Locale.getDefault());
            dateFormatters.put(key, formatter);
            return formatter;
        } else {
            return dateFormatters.get(key);
        }
    }
}
