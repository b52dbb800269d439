/* stand-in for MPAndroidChart 3.x MPPointF, written from the app's callers: a float point (label anchors). */
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
