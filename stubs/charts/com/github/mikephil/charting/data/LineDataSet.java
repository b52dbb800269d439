/* stand-in for MPAndroidChart 3.x LineDataSet, written from the app's callers: entries in ascending x plus line and circle styling. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {

    private final List<Entry> mValues;
    /**
     * Axis dependency, visibility and circle drawing are fixed here, while the library has a
     * setter for each.
     */
    private final YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private final boolean mVisible = true;
    private final boolean mDrawCircles = true;
    private int mColor = Color.rgb(140, 234, 255);
    private int mCircleColor = Color.rgb(140, 234, 255);
    private int mCircleHoleColor = Color.WHITE;
    private float mLineWidth = Utils.convertDpToPixel(2.5f);
    private float mCircleRadius = Utils.convertDpToPixel(8f);
    private float mCircleHoleRadius = Utils.convertDpToPixel(4f);
    private boolean mDrawCircleHole = true;

    /** label is not kept: this stand-in draws no legend */
    public LineDataSet(List<Entry> yVals, String label) {
        mValues = yVals == null ? new ArrayList<Entry>() : yVals;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return index < 0 || index >= mValues.size() ? null : mValues.get(index);
    }

    @Override
    public Entry getEntryForXValue(float xValue) {
        Entry closest = null;
        for (Entry e : mValues) {
            if (closest == null || Math.abs(e.getX() - xValue) < Math.abs(closest.getX() - xValue)) {
                closest = e;
            }
        }
        return closest;
    }

    @Override
    public int getEntryIndex(Entry e) {
        return mValues.indexOf(e);
    }

    @Override
    public void addEntry(Entry e) {
        mValues.add(e);
    }

    /** values are not drawn by this stand-in */
    public void setDrawValues(boolean enabled) {
    }

    /** highlight indicator lines are not drawn by this stand-in */
    public void setDrawHighlightIndicators(boolean enabled) {
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    /**
     * The library clamps the width to 0 to 10 dp before converting, but here any width is
     * converted as given.
     */
    public void setLineWidth(float width) {
        mLineWidth = Utils.convertDpToPixel(width);
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    /**
     * The library ignores a radius under 1 dp and logs an error, but this stub applies any value.
     */
    public void setCircleRadius(float radius) {
        mCircleRadius = Utils.convertDpToPixel(radius);
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    /**
     * The library ignores a hole radius under 0.5 dp, but this stub applies any value.
     */
    public void setCircleHoleRadius(float holeRadius) {
        mCircleHoleRadius = Utils.convertDpToPixel(holeRadius);
    }

    @Override
    public float getCircleHoleRadius() {
        return mCircleHoleRadius;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    /** one colour for every circle */
    @Override
    public int getCircleColor(int index) {
        return mCircleColor;
    }

    @Override
    public int getCircleColorCount() {
        return 1;
    }

    public void setCircleColorHole(int color) {
        mCircleHoleColor = color;
    }

    @Override
    public int getCircleHoleColor() {
        return mCircleHoleColor;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return mDrawCircleHole;
    }
}
