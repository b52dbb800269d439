/* stand-in for MPAndroidChart 3.x MPPointD, written from the app's callers: a pooled double point. */
package com.github.mikephil.charting.utils;

public class MPPointD extends ObjectPool.Poolable {

    /**
     * The library also sets a replenish share of 0.5; here an empty pool refills all 64.
     */
    private static final ObjectPool<MPPointD> pool = ObjectPool.create(64, new MPPointD(0, 0));

    public double x;
    public double y;

    private MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static MPPointD getInstance(double x, double y) {
        MPPointD result = pool.get();
        result.x = x;
        result.y = y;
        return result;
    }

    public static void recycleInstance(MPPointD instance) {
        pool.recycle(instance);
    }

    @Override
    protected ObjectPool.Poolable instantiate() {
        return new MPPointD(0, 0);
    }
}
