/* stand-in for MPAndroidChart 3.x Transformer, written from the app's callers: maps chart values to pixels and back. */
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;

/**
 * value -> pixel is: value matrix (axis minimum to 0, one unit to content pixels, y flipped), then
 * the viewport's touch matrix (zoom and pan), then the offset matrix (to the content's bottom-left).
 */
public class Transformer {

    protected final Matrix mMatrixValueToPx = new Matrix();
    protected final Matrix mMatrixOffset = new Matrix();
    protected final ViewPortHandler mViewPortHandler;
    private final Matrix mInverse = new Matrix();

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mMatrixValueToPx.reset();
        mMatrixValueToPx.postTranslate(-xChartMin, -yChartMin);
        mMatrixValueToPx.postScale(mViewPortHandler.contentWidth() / deltaX,
                -mViewPortHandler.contentHeight() / deltaY);
    }

    public void prepareMatrixOffset() {
        mMatrixOffset.reset();
        mMatrixOffset.postTranslate(mViewPortHandler.offsetLeft(),
                mViewPortHandler.getChartHeight() - mViewPortHandler.offsetBottom());
    }

    /** x,y pairs of values become pixel positions, in place */
    public void pointValuesToPixel(float[] pts) {
        mMatrixValueToPx.mapPoints(pts);
        mViewPortHandler.getMatrixTouch().mapPoints(pts);
        mMatrixOffset.mapPoints(pts);
    }

    /** x,y pairs of pixels become values, in place */
    public void pixelsToValue(float[] pixels) {
        mMatrixOffset.invert(mInverse);
        mInverse.mapPoints(pixels);
        mViewPortHandler.getMatrixTouch().invert(mInverse);
        mInverse.mapPoints(pixels);
        mMatrixValueToPx.invert(mInverse);
        mInverse.mapPoints(pixels);
    }

    /** the values at a pixel; recycle the point when done */
    public MPPointD getValuesByTouchPoint(float x, float y) {
        float[] pts = {x, y};
        pixelsToValue(pts);
        return MPPointD.getInstance(pts[0], pts[1]);
    }
}
