/* stand-in for MPAndroidChart 3.x ViewPortHandler, written from the app's callers: content area, zoom and pan of a chart. */
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class ViewPortHandler {

    protected final Matrix mMatrixTouch = new Matrix();
    protected final RectF mContentRect = new RectF();
    private float mChartWidth = 0f;
    private float mChartHeight = 0f;
    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;
    private float mMinScaleY = 1f;
    private float mMaxScaleY = Float.MAX_VALUE;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mTransOffsetX = 0f;
    private final float[] mValues = new float[9];

    /** keeps the current offsets around the content */
    public void setChartDimens(float width, float height) {
        float left = offsetLeft(), top = offsetTop(), right = offsetRight(), bottom = offsetBottom();
        mChartWidth = width;
        mChartHeight = height;
        restrainViewPort(left, top, right, bottom);
    }

    public boolean hasChartDimens() {
        return mChartWidth > 0 && mChartHeight > 0;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
    }

    public float offsetLeft() {
        return mContentRect.left;
    }

    public float offsetRight() {
        return mChartWidth - mContentRect.right;
    }

    public float offsetTop() {
        return mContentRect.top;
    }

    public float offsetBottom() {
        return mChartHeight - mContentRect.bottom;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float getChartHeight() {
        return mChartHeight;
    }

    /** Bounds checks allow one pixel of rounding. */
    public boolean isInBoundsLeft(float x) {
        return mContentRect.left <= x + 1;
    }

    public boolean isInBoundsRight(float x) {
        return mContentRect.right >= x - 1;
    }

    public boolean isInBoundsX(float x) {
        return isInBoundsLeft(x) && isInBoundsRight(x);
    }

    public boolean isInBoundsY(float y) {
        // This check allows one pixel of slack on both edges, while the library's top and bottom
        // checks give none.
        return mContentRect.top <= y + 1 && mContentRect.bottom >= y - 1;
    }

    public Matrix getMatrixTouch() {
        return mMatrixTouch;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public void setMinimumScaleX(float xScale) {
        mMinScaleX = Math.max(1f, xScale);
        limitTransAndScale(mMatrixTouch, mContentRect);
    }

    public void setMinMaxScaleX(float minScaleX, float maxScaleX) {
        mMinScaleX = Math.max(1f, minScaleX);
        // A maxScaleX of 0 pins the maximum to the minimum here and locks x zoom, while the
        // library reads 0 as no limit.
        mMaxScaleX = Math.max(mMinScaleX, maxScaleX);
        limitTransAndScale(mMatrixTouch, mContentRect);
    }

    public void setMinMaxScaleY(float minScaleY, float maxScaleY) {
        mMinScaleY = Math.max(1f, minScaleY);
        // A maxScaleY of 0 pins the maximum to the minimum here and locks y zoom, while the
        // library reads 0 as no limit.
        mMaxScaleY = Math.max(mMinScaleY, maxScaleY);
        limitTransAndScale(mMatrixTouch, mContentRect);
    }

    /** how far (dp) the content may be dragged past its left and right ends */
    public void setDragOffsetX(float offset) {
        mTransOffsetX = Utils.convertDpToPixel(offset);
    }

    /** Pans so that the given pixel position becomes the content's top-left corner. */
    public void centerViewPort(float[] transformedPts, View view) {
        Matrix moved = new Matrix(mMatrixTouch);
        moved.postTranslate(-(transformedPts[0] - offsetLeft()), -(transformedPts[1] - offsetTop()));
        refresh(moved, view, true);
    }

    /** Takes newMatrix as the touch matrix within the limits, and writes the result back to it. */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        if (newMatrix != mMatrixTouch) {
            mMatrixTouch.set(newMatrix);
        }
        limitTransAndScale(mMatrixTouch, mContentRect);
        if (invalidate) {
            chart.invalidate();
        }
        if (newMatrix != mMatrixTouch) {
            newMatrix.set(mMatrixTouch);
        }
        return newMatrix;
    }

    /**
     * Keeps the scale within its limits and the translation such that the content stays covered,
     * give or take the drag offset in x.
     */
    public void limitTransAndScale(Matrix matrix, RectF content) {
        // A null content rect throws here, while the library treats it as zero width and height.
        matrix.getValues(mValues);
        mScaleX = Math.min(Math.max(mMinScaleX, mValues[Matrix.MSCALE_X]), mMaxScaleX);
        mScaleY = Math.min(Math.max(mMinScaleY, mValues[Matrix.MSCALE_Y]), mMaxScaleY);
        float minTransX = -content.width() * (mScaleX - 1f) - mTransOffsetX;
        float maxTransY = content.height() * (mScaleY - 1f);
        mValues[Matrix.MSCALE_X] = mScaleX;
        mValues[Matrix.MSCALE_Y] = mScaleY;
        mValues[Matrix.MTRANS_X] = Math.min(Math.max(mValues[Matrix.MTRANS_X], minTransX), mTransOffsetX);
        mValues[Matrix.MTRANS_Y] = Math.min(Math.max(mValues[Matrix.MTRANS_Y], 0f), maxTransY);
        matrix.setValues(mValues);
    }
}
