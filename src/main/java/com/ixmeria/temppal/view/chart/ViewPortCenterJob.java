/*
 * Animates the chart viewport from one value-space point to another, using reusable jobs drawn
 * from a shared pool. obtain fills a pooled instance with the handler, transformer, view, start
 * and target points, and gives it a fresh animator of the given duration. On each animation frame
 * the point is interpolated by phase, converted to pixels and passed to centerViewPort.
 * recycleSelf returns the job to the pool, so a caller must not keep using a job after it has been
 * recycled.
 */
package com.ixmeria.temppal.view.chart;

import android.animation.ValueAnimator;
import android.view.View;

import com.github.mikephil.charting.jobs.AnimatedViewPortJob;
import com.github.mikephil.charting.utils.ObjectPool;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class ViewPortCenterJob extends AnimatedViewPortJob {

    /**
     * Shared by every caller. It is created with 4 instances, and a replenish percentage of 0.5
     * governs how much it grows when empty.
     */
    private static ObjectPool<ViewPortCenterJob> pool;
    static {
        pool = ObjectPool.create(4, new ViewPortCenterJob(null, 0, 0, null, null, 0, 0, 0L));
        pool.setReplenishPercentage(0.5f);
    }

    public static ViewPortCenterJob obtain(ViewPortHandler viewPortHandler, float xValue, float yValue,
                                     Transformer trans, View v, float xOrigin, float yOrigin,
                                     long duration) {

        // A pooled instance can still hold the fields and listeners of its previous job, so every
        // field is overwritten and the animator is reset before use.
        ViewPortCenterJob result = pool.get();
        result.mViewPortHandler = viewPortHandler;
        result.xValue = xValue;
        result.yValue = yValue;
        result.mTrans = trans;
        result.view = v;
        result.xOrigin = xOrigin;
        result.yOrigin = yOrigin;
        result.resetAnimator();
        result.animator.setDuration(duration);

        return result;
    }

    public static void release(ViewPortCenterJob instance) {
        pool.recycle(instance);
    }

    public ViewPortCenterJob(ViewPortHandler viewPortHandler, float xValue, float yValue,
                             Transformer trans, View v, float xOrigin, float yOrigin, long duration) {
        super(viewPortHandler, xValue, yValue, trans, v, xOrigin, yOrigin, duration);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Linear interpolation from origin to target: with xOrigin 10, xValue 20 and phase 0.5,
        // pts[0] becomes 15.
        pts[0] = xOrigin + (xValue - xOrigin) * phase;
        pts[1] = yOrigin + (yValue - yOrigin) * phase;

        mTrans.pointValuesToPixel(pts);
        mViewPortHandler.centerViewPort(pts, view);
    }

    @Override
    public void recycleSelf() {
        release(this);
    }

    /**
     * Called by the pool to build new blank instances when it has to grow.
     */
    @Override
    protected ObjectPool.Poolable instantiate() {
        return new ViewPortCenterJob(null, 0, 0, null, null, 0, 0, 0);
    }

    @Override
    protected void resetAnimator() {
        // Drops listeners left from earlier use and stops the animator, then registers this job
        // again as its only update and lifecycle listener.
        animator.removeAllListeners();
        animator.removeAllUpdateListeners();
        animator.reverse();
        animator.cancel();
        animator.addUpdateListener(this);
        animator.addListener(this);
    }
}
