/* stand-in for MPAndroidChart 3.x IDataSet, written from the app's callers. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    YAxis.AxisDependency getAxisDependency();

    boolean isVisible();

    int getColor();

    int getEntryCount();

    /** null when the index is outside the entries */
    T getEntryForIndex(int index);

    /** the entry whose x is closest to xValue, null when there are none */
    T getEntryForXValue(float xValue);

    int getEntryIndex(T e);

    void addEntry(T e);
}
