/*
 * A package-shared static WeakHashMap keyed by string; clear() swaps in a new empty map.
 */
package com.brivelor.cloud.cache;

import java.util.WeakHashMap;

public class WeakMapCache {
    static WeakHashMap<String, Object> cache = new WeakHashMap<String, Object>();

    public static void clear() {
        cache = new WeakHashMap<String, Object>();
    }
}
