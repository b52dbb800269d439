/* stand-in for MPAndroidChart 3.x BarLineChartTouchListener, written from the app's callers: drag to pan, taps, long press, fling. */
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Reports gesture start on down and gesture end (with the last gesture) on up. A move farther
 * than the trigger distance becomes a drag that pans the touch matrix. No pinch zoom.
 */
public class BarLineChartTouchListener extends ChartTouchListener {

    /**
     * Unlike the library, this stub checks no touch or drag setting on the chart before handling
     * events.
     */
    private final BarLineChartBase<?> mChart;
    private Matrix mMatrix;
    private final Matrix mSavedMatrix = new Matrix();
    private final float mDragTriggerDist;
    private final GestureDetector mGestureDetector;
    private float mStartX;
    private float mStartY;
    private boolean mDragging;

    public BarLineChartTouchListener(BarLineChartBase<? extends BarLineScatterCandleBubbleData<? extends IBarLineScatterCandleBubbleDataSet<? extends Entry>>> chart, Matrix touchMatrix, float dragTriggerDistance) {
        mChart = chart;
        mMatrix = touchMatrix;
        mDragTriggerDist = Utils.convertDpToPixel(dragTriggerDistance);
        mGestureDetector = new GestureDetector(chart.getContext(), this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastGesture = ChartGesture.NONE;
                mDragging = false;
                mSavedMatrix.set(mMatrix);
                mStartX = event.getX();
                mStartY = event.getY();
                if (l != null) l.onChartGestureStart(event, mLastGesture);
                break;
            case MotionEvent.ACTION_MOVE:
                float dX = event.getX() - mStartX;
                float dY = event.getY() - mStartY;
                // The drag starts even when dragging is turned off on the chart, and lifting the
                // finger starts no deceleration, unlike the library.
                if (!mDragging && Math.hypot(dX, dY) > mDragTriggerDist) {
                    mDragging = true;
                    mLastGesture = ChartGesture.DRAG;
                }
                if (mDragging) {
                    mMatrix.set(mSavedMatrix);
                    mMatrix.postTranslate(dX, dY);
                    mMatrix = mChart.getViewPortHandler().refresh(mMatrix, mChart, true);
                    if (l != null) l.onChartTranslate(event, dX, dY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (l != null) l.onChartGestureEnd(event, mLastGesture);
                break;
        }
        return true;
    }

    /**
     * There is no onDoubleTap here, so onChartDoubleTapped and double-tap zoom never happen,
     * unlike the library.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mLastGesture = ChartGesture.SINGLE_TAP;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartSingleTapped(e);
        if (mChart.isHighlightPerTapEnabled()) {
            performHighlight(mChart.getHighlightByTouchPoint(e.getX(), e.getY()), e);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mLastGesture = ChartGesture.LONG_PRESS;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartLongPressed(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastGesture = ChartGesture.FLING;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartFling(e1, e2, velocityX, velocityY);
        return true;
    }

    /** selects the tapped entry and tells the chart's selection listener */
    protected void performHighlight(Highlight h, MotionEvent e) {
        // The library clears the selection when the tap hits nothing or the entry already
        // highlighted; this stub always passes h on, so a second tap keeps it selected.
        mChart.highlightValue(h, true);
    }
}
