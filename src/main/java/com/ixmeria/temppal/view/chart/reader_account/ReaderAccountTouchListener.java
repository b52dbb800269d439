/*
 * Changes only how the library's bar and line chart touch listener highlights entries.
 */
package com.ixmeria.temppal.view.chart.reader_account;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;

public class ReaderAccountTouchListener extends BarLineChartTouchListener {

    public ReaderAccountTouchListener(BarLineChartBase<? extends BarLineScatterCandleBubbleData<? extends IBarLineScatterCandleBubbleDataSet<? extends Entry>>> chart, Matrix touchMatrix, float dragTriggerDistance) {
        super(chart, touchMatrix, dragTriggerDistance);
    }

    @Override
    protected void performHighlight(Highlight h, MotionEvent e) {
        // Left empty so touches never set or clear the highlight here; the chart sets it only
        // through its own debounced snap and gesture callbacks.
        return;
    }
}
