/*
 * Shows temperature entries in a line chart that, once scrolling settles, snaps its highlight to
 * the entry nearest the centre of the visible range and recentres the view on it. Gesture ends and
 * free translations feed a PublishSubject debounced by 300 ms, so only the last event of a burst
 * runs the snap, which reports the entry or an out-of-range position to the MarkerViewListener.
 * Single taps are hit-tested against the marker rectangle saved in drawMarkers and the two alert
 * icon rectangles from the y-axis renderer. The listener must be set before any gesture or tap,
 * since it is called without a null check.
 */
package com.ixmeria.temppal.view.chart.reader_account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.view.chart.ViewPortCenterJob;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ReaderAccountLineChart extends LineChart {

    public interface MarkerViewListener {
        void onMarkerTapped();
        void onRedAlertTapped();
        void onBlueAlertTapped();
        void onBeforeRange();
        void onAfterRange();
        void onEntrySelected(TemperatureEntry entry);
    }

    /**
     * Screen rectangle of the last drawn marker, set in drawMarkers and read by
     * onChartSingleTapped; it keeps its last value between draws.
     */
    private Rect markerBounds = new Rect();
    private Rect redAlertBounds = new Rect();
    private Rect blueAlertBounds = new Rect();
    /**
     * True between gesture start and end; while set, onChartTranslate adds nothing to the subject
     * because onChartGestureEnd feeds it instead.
     */
    private boolean gestureActive = false;
    /**
     * Reused buffer for the points (0,0) and (1,1), turned into pixels in onDraw.
     */
    private float[] unitRect = new float[4];
    private TemperatureMarkerView bottomMarkerView;
    private TemperatureMarkerView topMarkerView;
    private MarkerViewListener markerViewListener;
    private rx.subjects.PublishSubject<MotionEvent> gestureSubject;
    /**
     * The same list is handed to TimeAxisFormatter, so addDataPoint and clearDataPoints change
     * both the axis labels and the entries searched by findNearestX; it must stay sorted by
     * ascending x.
     */
    private ArrayList<TemperatureEntry> dataPoints;

    public ReaderAccountLineChart(Context context) {
        super(context);
        initChart(context);
    }

    public ReaderAccountLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart(context);
    }

    public ReaderAccountLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart(context);
    }

    private void initChart(Context context) {
        dataPoints = new ArrayList<>();
        gestureSubject = rx.subjects.PublishSubject.create();
        // debounce emits on a background scheduler by default, so observeOn moves the snap back to
        // the main thread, where highlighting and view updates must run.
        gestureSubject.debounce(300, TimeUnit.MILLISECONDS).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object event) {
                highlightNearest((MotionEvent) event);
            }

            private void highlightNearest(MotionEvent event) {
                if (dataPoints.size() == 0) {
                    return;
                }

                // The event itself is ignored; the centre comes from the base chart's cached
                // lowest and highest visible x, read without recomputing them.
                float nearestX = findNearestX(
                        dataPoints, posForGetLowestVisibleX.x, posForGetHighestVisibleX.x);
                highlightValue(nearestX, 0);
                animateToHighlight(nearestX);

                // The entry is looked up again from the chart data at the snapped x in data set 0
                // and cast, so that data set must hold TemperatureEntry objects.
                markerViewListener.onEntrySelected(
                        (TemperatureEntry) mData.getEntryForHighlight(new Highlight(nearestX, 0)));
            }
        });
        bottomMarkerView = new TemperatureMarkerView(
                context, R.layout.custom_reader_account_marker_view_bottom, 0.3f);
        topMarkerView = new TemperatureMarkerView(
                context, R.layout.custom_reader_account_marker_view_top, -1.3f);
        setMarkerView(bottomMarkerView);
        // This listener drops the library's own tap and drag highlighting, leaving the debounced
        // snap as the way a drag selects an entry.
        setOnTouchListener(new ReaderAccountTouchListener(
                this, mViewPortHandler.getMatrixTouch(), 3f));
        setHighlightPerTapEnabled(true);
        setDoubleTapToZoomEnabled(false);
        setDescription("");
        setWillNotDraw(false);
        Bitmap alertRedBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.chart_alert_setting_red);
        Bitmap alertBlueBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.chart_alert_setting_blue);
        LimitLineYAxisRenderer limitLineYAxisRenderer = new LimitLineYAxisRenderer(
                mViewPortHandler, mAxisLeft, mLeftAxisTransformer,
                alertRedBitmap, android.support.v4.content.ContextCompat.getColor(context, R.color.alert_red),
                alertBlueBitmap, android.support.v4.content.ContextCompat.getColor(context, R.color.alert_blue));
        setRendererLeftYAxis(limitLineYAxisRenderer);
        setRenderer(new CircleLineRenderer(this, mAnimator, mViewPortHandler));
        setXAxisRenderer(new CustomXAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer));
        setDragDecelerationFrictionCoef(0.6f);
        getXAxis().setValueFormatter(new TimeAxisFormatter(dataPoints));
        // Allows dragging past the horizontal ends, so the centre can move beyond the first or
        // last entry and trigger onBeforeRange or onAfterRange.
        setDragOffsetX(400);
        // Low-icon bounds are stored as the red alert tap area and high-icon bounds as the blue
        // one, refreshed whenever the renderer reports them.
        limitLineYAxisRenderer.setIconListener(new LimitLineYAxisRenderer.LimitLineIconListener() {
            @Override
            public void setLowIconBounds(int left, int top, int right, int bottom) {
                redAlertBounds.set(left, top, right, bottom);
            }

            @Override
            public void setHighIconBounds(int left, int top, int right, int bottom) {
                blueAlertBounds.set(left, top, right, bottom);
            }
        });
        setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                gestureActive = true;
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // After a drag, long press or fling the event is queued for the snap and the
                // highlight is cleared at once; data set index -1 clears it, so the marker stays
                // hidden until the snap lands.
                if (lastPerformedGesture == ChartTouchListener.ChartGesture.DRAG
                        || lastPerformedGesture == ChartTouchListener.ChartGesture.LONG_PRESS
                        || lastPerformedGesture == ChartTouchListener.ChartGesture.FLING) {
                    gestureSubject.onNext(me);
                    highlightValue(0, -1);
                }

                gestureActive = false;
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {}

            @Override
            public void onChartDoubleTapped(MotionEvent me) {}

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                // Checked in the order marker, red icon, blue icon, so where rectangles overlap
                // the marker wins; a tap outside all three does nothing.
                if (markerBounds.contains((int) me.getX(), (int) me.getY())) {
                    markerViewListener.onMarkerTapped();
                } else if (redAlertBounds.contains((int) me.getX(), (int) me.getY())) {
                    markerViewListener.onRedAlertTapped();
                } else if (blueAlertBounds.contains((int) me.getX(), (int) me.getY())) {
                    markerViewListener.onBlueAlertTapped();
                }
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                // Translations during a touch gesture are left to onChartGestureEnd; each one that
                // arrives while no gesture is active restarts the 300 ms debounce.
                if (gestureActive) {
                    return;
                }

                gestureSubject.onNext(me);
            }
        });
    }

    /**
     * Centres the view on nearestX at the current zoom over 200 ms, starting from the current
     * top-left values; it needs chart data with at least one data set, and the vertical target is
     * the middle of the full y range.
     */
    public void animateToHighlight(float nearestX) {
        float yCenter = (getYChartMax() + getYChartMin()) / 2f;
        YAxis.AxisDependency axisDependency = getData()
                .getDataSetByIndex(0).getAxisDependency();
        MPPointD topLeftValues = getValuesByTouchPoint(
                mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(), axisDependency);
        float deltaY = getDeltaY(axisDependency) / mViewPortHandler.getScaleY();
        float deltaX = getXAxis().mAxisRange / mViewPortHandler.getScaleX();
        // The job takes the top-left corner: with 7 x units visible and nearestX 20, the left edge
        // is 16.5, so 20 lands in the middle; y likewise adds half the visible height.
        ViewPortCenterJob viewPortCenterJob = ViewPortCenterJob.obtain(
                mViewPortHandler, nearestX - deltaX / 2, deltaY / 2 + yCenter,
                getTransformer(axisDependency), this, (float) topLeftValues.x, (float) topLeftValues.y, 200);
        addViewportJob(viewPortCenterJob);
        MPPointD.recycleInstance(topLeftValues);
        // Redraws once a second later, after the 200 ms move has ended, on the main thread.
        rx.Observable.timer(1000L, TimeUnit.MILLISECONDS).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Long>() {
            @Override
            public void call(Long aLong) {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas c) {
        // Grid spacing is the pixel width of one x unit, e.g. 40 when (0,0) and (1,1) map to x 100
        // and 140, and the grid starts at the visible centre; the casts need the renderers set in
        // initChart.
        if (getLineData() != null && getLineData().getDataSets().size() > 0) {
            Transformer transformer = getTransformer(getLineData().getDataSetByIndex(0).getAxisDependency());
            setUnitRect(unitRect);
            transformer.pointValuesToPixel(unitRect);
            ((CustomXAxisRenderer) getRendererXAxis()).setGridSpacing(unitRect[2] - unitRect[0]);
            ((CustomXAxisRenderer) getRendererXAxis()).setGridStartValue(
                    (float) ((posForGetLowestVisibleX.x + posForGetHighestVisibleX.x) / 2));
        }

        ((LimitLineYAxisRenderer) getRendererLeftYAxis()).drawLimitLines(c);

        // Limit lines are drawn first, so anything the base chart draws afterwards, such as the
        // data line, lies on top of them.
        super.onDraw(c);
    }

    private void setUnitRect(float[] unitRect) {
        unitRect[0] = 0;
        unitRect[1] = 0;
        unitRect[2] = 1;
        unitRect[3] = 1;
    }

    @Override
    protected void drawMarkers(Canvas canvas) {
        // if there is no marker view or drawing marker is disabled
        if (mMarkerView == null || !mDrawMarkerViews || !valuesToHighlight()) {
            return;
        }

        for (int i = 0; i < mIndicesToHighlight.length; i++) {
            Highlight highlight = mIndicesToHighlight[i];

            IDataSet set = mData.getDataSetByIndex(highlight.getDataSetIndex());
            if (set == null) {
                return;
            }

            Entry e = mData.getEntryForHighlight(highlight);
            int entryIndex = set.getEntryIndex(e);

            // Skips missing entries and those not yet revealed by an x-animation, whose index is
            // past the entry count times the animation phase.
            if (e == null || entryIndex > set.getEntryCount() * mAnimator.getPhaseX()) {
                continue;
            }

            float[] pos = getMarkerPosition(highlight);

            // check bounds
            if (!mViewPortHandler.isInBoundsX(pos[0])) {
                continue;
            }

            // entries in the lowest quarter of the axis range use the top marker view
            float yAxisRangeLength = getAxisLeft().getAxisMaximum() - getAxisLeft().getAxisMinimum();
            // The top marker is used for values in the lowest quarter of the axis: with an axis of
            // 35 to 40 the cut-off is 36.25, so a reading of 36.0 gets it.
            float bottomRangeStart = getAxisLeft().getAxisMinimum()  + yAxisRangeLength * 0.25f;
            boolean markerIsInBottomRange = e.getY() < bottomRangeStart;
            if (markerIsInBottomRange) {
                setMarkerView(topMarkerView);
            } else {
                setMarkerView(bottomMarkerView);
            }

            // callbacks to update the content
            mMarkerView.refreshContent(e, highlight);

            // measure and layout the marker
            mMarkerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());

            // A point at or above y 0 or below the content bottom has its marker pinned to that
            // content edge; markerBounds uses the same position and offsets, so taps match what
            // was drawn.
            if (pos[1] <= 0) {
                float markerRefreshYPos = mViewPortHandler.contentTop();
                mMarkerView.draw(canvas, pos[0], markerRefreshYPos);

                markerBounds.set(
                        (int) pos[0] + mMarkerView.getXOffset(pos[0]),
                        (int) markerRefreshYPos + mMarkerView.getYOffset(markerRefreshYPos),
                        (int) pos[0] + mMarkerView.getXOffset(pos[0]) + mMarkerView.getWidth(),
                        (int) markerRefreshYPos + mMarkerView.getYOffset(markerRefreshYPos) + mMarkerView.getHeight());
            } else if (mViewPortHandler.contentBottom() < pos[1]) {
                float markerRefreshYPos = mViewPortHandler.contentBottom();
                mMarkerView.draw(canvas, pos[0], markerRefreshYPos);

                markerBounds.set(
                        (int) pos[0] + mMarkerView.getXOffset(pos[0]),
                        (int) markerRefreshYPos + mMarkerView.getYOffset(markerRefreshYPos),
                        (int) pos[0] + mMarkerView.getXOffset(pos[0]) + mMarkerView.getWidth(),
                        (int) markerRefreshYPos + mMarkerView.getYOffset(markerRefreshYPos) + mMarkerView.getHeight());
            } else {
                mMarkerView.draw(canvas, pos[0], pos[1]);

                markerBounds.set(
                        (int) pos[0] + mMarkerView.getXOffset(pos[0]),
                        (int) pos[1] + mMarkerView.getYOffset(pos[1]),
                        (int) pos[0] + mMarkerView.getXOffset(pos[0]) + mMarkerView.getWidth(),
                        (int) pos[1] + mMarkerView.getYOffset(pos[1]) + mMarkerView.getHeight());
            }
        }
    }

    public void addDataPoint(TemperatureEntry entry) {
        dataPoints.add(entry);
    }

    public void clearDataPoints() {
        dataPoints.clear();
    }

    public void setGestureActive(boolean gestureActive) {
        this.gestureActive = gestureActive;
    }

    // x of the entry closest to the center of the visible range, or of the first/last entry outside the data range
    private float findNearestX(ArrayList<TemperatureEntry> dataPoints, double lowestVisibleX, double highestVisibleX) {
        int count = dataPoints.size();
        int minDistance = Integer.MAX_VALUE;
        float nearestX = 0;
        if (count == 0) {
            return 0;
        }
        double value =  (lowestVisibleX + highestVisibleX) / 2;
        // A centre left of the data's smallest x or right of its largest reports that side to the
        // listener and snaps to the first or last list entry.
        if (value < getData().getXMin()) {
            markerViewListener.onBeforeRange();
            return dataPoints.get(0).getX();
        } else if (getData().getXMax() < value) {
            markerViewListener.onAfterRange();
            return dataPoints.get(dataPoints.size() - 1).getX();
        }
        // Keeps the last entry whose whole-number distance to the rounded centre does not grow and
        // stops at the first increase, relying on ascending x; e.g. x 0,1,2,3 with centre 1.6
        // rounds to 2, distances 2,1,0,1, giving 2.
        for (TemperatureEntry e: dataPoints) {
            int distance = (int) Math.abs(e.getX() - Math.round(value));
            if (distance <= minDistance) {
                minDistance = distance;
                nearestX = e.getX();
            } else {
                break;
            }
        }
        return nearestX;
    }

    public boolean isGestureActive() {
        return gestureActive;
    }

    public void setMarkerViewListener(MarkerViewListener markerViewListener) {
        this.markerViewListener = markerViewListener;
    }
}
