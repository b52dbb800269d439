/* stand-in for MPAndroidChart 3.x LimitLine, written from the app's callers: a horizontal line at one value. */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class LimitLine extends ComponentBase {

    private final float mLimit;
    /**
     * Width, text style and dash are fixed here, while the library has a setter for each.
     */
    private final float mLineWidth = 2f;
    private final Paint.Style mTextStyle = Paint.Style.FILL_AND_STROKE;
    private final DashPathEffect mDashPathEffect = null;
    private int mLineColor = Color.RED;
    private String mLabel = "";

    public LimitLine(float limit) {
        mLimit = limit;
    }

    public float getLimit() {
        return mLimit;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public DashPathEffect getDashPathEffect() {
        return mDashPathEffect;
    }

    public Paint.Style getTextStyle() {
        return mTextStyle;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }
}
