/*
 * Caches Joda-Time formatters by pattern string, so each pattern is compiled once and shared by
 * all three methods. Each method looks up the shared map and, on a miss, builds a formatter for
 * the default locale and stores it. It then prints with that formatter or returns it.
 */
package com.ixmeria.temppal.event;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DateFormatCache {
    INSTANCE;

    private Map<String, org.joda.time.format.DateTimeFormatter> dateFormatters;

    DateFormatCache() {
        dateFormatters = new HashMap<>();
    }

    public String format(String key, org.joda.time.DateTime date) {
        if (dateFormatters.get(key) == null) {
            // The locale is fixed when a pattern is first seen, so a later change of the default
            // locale does not reach the cached formatter; an invalid pattern makes forPattern
            // throw IllegalArgumentException and nothing is stored.
            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern(key).withLocale(Locale.getDefault());
            dateFormatters.put(key, formatter);
            return formatter.print(date);
        } else {
            return dateFormatters.get(key).print(date);
        }
    }

    public String formatDate(String key, Date date) {
        if (dateFormatters.get(key) == null) {
            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern(key).withLocale(Locale.getDefault());
            dateFormatters.put(key, formatter);
            // The java.util.Date is wrapped in a DateTime in the default time zone before
            // printing.
            return formatter.print(new org.joda.time.DateTime(date));
        } else {
            return dateFormatters.get(key).print(new org.joda.time.DateTime(date));
        }
    }

    /**
     * Joda formatters are immutable, so the cached instance can be handed out and shared directly.
     */
    public org.joda.time.format.DateTimeFormatter getFormatter(String key) {
        if (dateFormatters.get(key) == null) {
            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern(key).withLocale(Locale.getDefault());
            dateFormatters.put(key, formatter);
            return formatter;
        } else {
            return dateFormatters.get(key);
        }
    }
}
