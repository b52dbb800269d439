/* stand-in for MPAndroidChart 3.x ObjectPool, written from the app's callers: keeps released objects for reuse. */
package com.github.mikephil.charting.utils;

import java.util.ArrayList;
import java.util.List;

public class ObjectPool<T extends ObjectPool.Poolable> {

    public static abstract class Poolable {
        /** a fresh object of the same kind, used to fill the pool */
        protected abstract Poolable instantiate();
    }

    private final int capacity;
    private final T modelObject;
    private final List<T> free = new ArrayList<>();
    private float replenishPercentage = 1f;

    private ObjectPool(int capacity, T modelObject) {
        this.capacity = capacity;
        this.modelObject = modelObject;
        refill(capacity);
    }

    /** A pool filled with capacity objects made by object.instantiate(). */
    public static <T extends Poolable> ObjectPool<T> create(int capacity, T object) {
        return new ObjectPool<>(capacity, object);
    }

    /** share of the capacity made anew when get() finds the pool empty */
    public void setReplenishPercentage(float percentage) {
        replenishPercentage = Math.max(0f, Math.min(1f, percentage));
    }

    @SuppressWarnings("unchecked")
    private void refill(int count) {
        for (int i = 0; i < count; i++) {
            free.add((T) modelObject.instantiate());
        }
    }

    public synchronized T get() {
        if (free.isEmpty()) {
            refill(Math.max(1, (int) (capacity * replenishPercentage)));
        }
        return free.remove(free.size() - 1);
    }

    /** An object already held is not stored twice. */
    public synchronized void recycle(T object) {
        if (!free.contains(object)) {
            free.add(object);
        }
    }
}
