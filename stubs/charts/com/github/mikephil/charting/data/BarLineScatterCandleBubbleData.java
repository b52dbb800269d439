/* stand-in for MPAndroidChart 3.x chart data (BarLineScatterCandleBubbleData), written from the app's callers: data sets and their x/y extent. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineScatterCandleBubbleData<T extends IBarLineScatterCandleBubbleDataSet<? extends Entry>> {

    protected final List<T> mDataSets = new ArrayList<>();
    private float mXMin, mXMax, mYMin, mYMax;
    private int mEntryCount;

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /** null when there is no data set at index */
    public T getDataSetByIndex(int index) {
        return index < 0 || index >= mDataSets.size() ? null : mDataSets.get(index);
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
        notifyDataChanged();
    }

    @SuppressWarnings("unchecked")
    public void addEntry(Entry e, int dataSetIndex) {
        ((IDataSet<Entry>) mDataSets.get(dataSetIndex)).addEntry(e);
        include(e);
    }

    /** Recomputes the extent from every entry (y is read again, so unit changes apply). */
    public void notifyDataChanged() {
        mEntryCount = 0;
        for (T set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                include(set.getEntryForIndex(i));
            }
        }
    }

    private void include(Entry e) {
        boolean first = mEntryCount++ == 0;
        mXMin = first ? e.getX() : Math.min(mXMin, e.getX());
        mXMax = first ? e.getX() : Math.max(mXMax, e.getX());
        mYMin = first ? e.getY() : Math.min(mYMin, e.getY());
        mYMax = first ? e.getY() : Math.max(mYMax, e.getY());
    }

    public void clearValues() {
        mDataSets.clear();
        notifyDataChanged();
    }

    public int getEntryCount() {
        return mEntryCount;
    }

    /** the extent is 0 while there are no entries */
    public float getXMin() {
        return mEntryCount == 0 ? 0f : mXMin;
    }

    public float getXMax() {
        return mEntryCount == 0 ? 0f : mXMax;
    }

    public float getYMin() {
        return mEntryCount == 0 ? 0f : mYMin;
    }

    public float getYMax() {
        return mEntryCount == 0 ? 0f : mYMax;
    }

    /** the entry of the highlighted data set closest to the highlight's x */
    public Entry getEntryForHighlight(Highlight highlight) {
        T set = getDataSetByIndex(highlight.getDataSetIndex());
        return set == null ? null : set.getEntryForXValue(highlight.getX());
    }
}
