/* stand-in for MPAndroidChart 3.x Entry, written from the app's callers: one x/y point. */
package com.github.mikephil.charting.data;

public class Entry {

    private float x = 0f;
    private float y = 0f;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
