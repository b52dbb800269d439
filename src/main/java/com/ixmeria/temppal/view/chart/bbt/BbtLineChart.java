/*
 * Line chart of basal body temperature readings that keeps its own list of entries alongside the
 * chart data and adds gesture-driven selection. addEntry appends to both, redraws and highlights
 * the newest point. A highlight notifies the main-entry listener and animates the viewport so the
 * selected x sits mid-screen. When a drag, long press or fling ends, or 200 ms after the last
 * translation outside a gesture, the entry at the centre of the visible x range is highlighted,
 * which repeats that cycle. The left axis shows a unit bitmap whose area also reacts to taps.
 */
package com.ixmeria.temppal.view.chart.bbt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointD;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.view.chart.ViewPortCenterJob;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BbtLineChart extends LineChart {

    public interface MainEntryChangedListener {
        void onEntrySelected(BbtEntry entry);
    }

    public interface LeftYAxisTapListener {
        void onTapped();
    }

    /**
     * Passed to the date formatter and the week grid renderer in initChart. addEntry and
     * clearValues change this list in place and never replace it.
     */
    private ArrayList<BbtEntry> entries;
    private Bitmap celsiusBitmap;
    private Bitmap fahrenheitBitmap;
    private RectF gridRect;
    private MainEntryChangedListener mainEntryListener;
    private LeftYAxisTapListener leftYAxisListener;
    private RealmKiiUser user;
    /**
     * True between gesture start and gesture end; while it is set, onChartTranslate leaves
     * highlighting to onChartGestureEnd.
     */
    private boolean isGesturing = false;
    /**
     * Pending delayed highlight from the last translation; it is cancelled when another
     * translation arrives.
     */
    private rx.Subscription translateHighlight;

    public BbtLineChart(Context context) {
        super(context);
        initChart(context);
    }


    public BbtLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart(context);
    }

    public BbtLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart(context);
    }

    private void initChart(Context context) {
        entries = new ArrayList<>();
        gridRect = new RectF();
        TempValueFormatter tempValueFormatter = new TempValueFormatter();

        getLegend().setEnabled(false);
        // Leaves 80 px above the content for the x-axis labels drawn at the top, and 4 px below
        // it.
        setViewPortOffsets(0, 80, 0, 4);
        setVerticalScrollBarEnabled(false);

        //Set up right Y Axis
        YAxis rightAxis = getAxisRight();
        // The right axis spans a fixed range of 0 to 50. Its label entries drive the grid stripes
        // in drawGridBackground and RightAxisRenderer, both of which read 25 entries.
        rightAxis.setAxisMaxValue(50);
        rightAxis.setAxisMinValue(0);
        rightAxis.setDrawTopYLabelEntry(false);
        rightAxis.setLabelCount(25);
        rightAxis.setDrawGridLines(true);
        rightAxis.setDrawAxisLine(true);
        rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

        //Set up left Y Axis
        YAxis leftAxis = getAxisLeft();
        // Eleven forced labels over 35.5 to 38 give a step of 0.25. applyDegreeUnit replaces this
        // range when the user prefers Fahrenheit.
        leftAxis.setAxisMaxValue(38f);
        leftAxis.setLabelCount(11, true);
        leftAxis.setAxisMinValue(35.5f);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setValueFormatter(tempValueFormatter);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

        //Set up X Axis
        XAxis xAxis = getXAxis();
        xAxis.setDrawGridLines(true);
        xAxis.setValueFormatter(new BbtDateAxisFormatter(entries));
        xAxis.setTextColor(context.getResources().getColor(R.color.textGray88));
        xAxis.enableGridDashedLine(20f, 20f, 0f);
        xAxis.setLabelCount(25, false);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);

        // Starts with empty data; addEntry creates the single data set when the first entry
        // arrives.
        setData(new LineData());

        setDrawGridBackground(true);
        setDescription("");

        //Set range, scale and offset
        setVisibleXRangeMaximum(32f);
        // Keeps the visible right-axis range at exactly 50 units, which is its full span.
        setVisibleYRange(50f, 50f, YAxis.AxisDependency.RIGHT);
        setDragOffsetX(8000f);

        //Override Axis Renderer
        setRendererLeftYAxis(new LeftAxisRenderer(mViewPortHandler, getAxisLeft(), mLeftAxisTransformer));
        setRendererRightYAxis(new RightAxisRenderer(mViewPortHandler, getAxisRight(), mRightAxisTransformer));
        setDragDecelerationFrictionCoef(0.6f);
        setRenderer(new SegmentLineRenderer(this, mAnimator, mViewPortHandler));
        setXAxisRenderer(new WeekGridXAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer, entries));

        setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Every entry comes from addEntry, so the cast holds. mainEntryListener must be
                // set before the first selection.
                mainEntryListener.onEntrySelected((BbtEntry) e);
                // Centres the viewport on the selected entry, so a highlight always brings its
                // point to the middle.
                scrollToX(e.getX());
            }

            @Override
            public void onNothingSelected() {
            }
        });

        setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                isGesturing = true;
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                if (lastPerformedGesture == ChartTouchListener.ChartGesture.DRAG
                        || lastPerformedGesture == ChartTouchListener.ChartGesture.LONG_PRESS
                        || lastPerformedGesture == ChartTouchListener.ChartGesture.FLING) {
                    // Takes the x at the middle of the visible range, clamped to the first or last
                    // entry, and highlights it with listeners called. That notifies the listener
                    // and scrolls to the entry.
                    float x = centerX(entries, posForGetLowestVisibleX.x, posForGetHighestVisibleX.x);
                    highlightValue(x, 0, true);
                }
                isGesturing = false;
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            /**
             * Callbacks when the chart is single-tapped.
             */
            @Override
            public void onChartSingleTapped(MotionEvent me) {
                // The renderer installed in initChart is a LeftAxisRenderer, and its rect covers
                // the 116 px unit-bitmap strip. leftYAxisListener must be set before a tap can
                // land there.
                LeftAxisRenderer leftAxisRenderer = (LeftAxisRenderer) getRendererLeftYAxis();
                if (leftAxisRenderer.getTouchRect().contains((int) me.getX(), (int) me.getY())) {
                    leftYAxisListener.onTapped();
                }
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                if (isGesturing) return; //Skip while a gesture is in progress; gesture end highlights then

                // Only the last of a burst of translations highlights, 200 ms after it.
                if (translateHighlight != null) translateHighlight.unsubscribe();
                // The delay runs on the Android main thread, so the chart is read and highlighted
                // on the UI thread.
                translateHighlight = rx.Observable.just(me)
                        .delay(200L, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1() {
                            @Override
                            public void call(Object motionEvent) {
                                float x = centerX(entries, posForGetLowestVisibleX.x, posForGetHighestVisibleX.x);
                                highlightValue(x, 0, true);
                            }
                        });
            }
        });
    }

    /**
     * Both bitmaps are recycled and decoded again at a width of 116 px and the current content
     * height, so they follow changes to the viewport size.
     */
    private void updateBitmaps() {

        if (celsiusBitmap != null) celsiusBitmap.recycle();
        if (fahrenheitBitmap != null) fahrenheitBitmap.recycle();

        celsiusBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bbt_chart_degree_c),
                116, (int) (mViewPortHandler.contentBottom() - mViewPortHandler.contentTop()), false);
        fahrenheitBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bbt_chart_degree_f),
                116, (int) (mViewPortHandler.contentBottom() - mViewPortHandler.contentTop()), false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs after the chart has drawn, so the unit bitmap is painted over the left edge of the
        // content.
        updateBitmaps();

        canvas.drawBitmap(user == null ? fahrenheitBitmap :
                        user.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius ?
                                celsiusBitmap : fahrenheitBitmap,
                0, (int) mViewPortHandler.contentTop(), null);
    }

    @Override
    public void clearValues() {
        // Keeps the shared entries list in step with the cleared chart data.
        super.clearValues();
        entries.clear();
    }

    @Override
    protected void drawGridBackground(Canvas c) {
        //Fill alternating horizontal bands based on the right axis entries

        float[] positions = new float[100];
        // hGap is half the step between the first two right-axis entries. Each group of four
        // floats holds a point at an entry's value and another half a step above it, covering
        // mEntries[0] to mEntries[24].
        float hGap = (getAxisRight().mEntries[1] - getAxisRight().mEntries[0]) / 2;
        for (int i = 0; i < positions.length; i += 4) {
            positions[i + 1] = getAxisRight().mEntries[i / 4];
            positions[i + 3] = getAxisRight().mEntries[i / 4] + hGap;
        }

        // Only the y slots are read afterwards; each rect takes its left and right edges from the
        // viewport.
        mRightAxisTransformer.pointValuesToPixel(positions);

        // Walks the groups from the last one down (i = 99, 95, ... 3) and fills from each entry's
        // pixel to the pixel half a step above it. With entries 0, 2 and 4, the bands cover 0 to
        // 1, 2 to 3 and 4 to 5, and the other halves stay unfilled.
        for (int i = positions.length - 1; 2 <= i; i -= 4) {
            gridRect.set(mViewPortHandler.offsetLeft(), positions[i], mViewPortHandler.contentRight(), positions[i - 2]);
            c.drawRect(gridRect, mGridBackgroundPaint);
        }
    }

    /**
     * Returns the midpoint of lowest and highest, or the first or last entry's x when that
     * midpoint falls outside the data's x minimum or maximum. With no entries it returns 0, and
     * for lowest 10 and highest 38 inside the data it returns 24.
     */
    private float centerX(ArrayList<BbtEntry> entries, double lowest, double highest) {

        if (entries.size() == 0) {
            return 0;
        }

        double avg = lowest + highest;
        double center = avg / 2;
        if (center < getData().getXMin()) {
            return entries.get(0).getX();
        }
        if (getData().getXMax() < center) {
            return entries.get(entries.size() - 1).getX();
        }

        return (float) avg / 2;
    }

    /**
     * Builds the single data set, which always sits at index 0, with value labels and highlight
     * indicator lines turned off.
     */
    private ILineDataSet createDataSet() {
        LineDataSet dataSet = new LineDataSet(null, "Temp");
        dataSet.setDrawHighlightIndicators(false);
        dataSet.setCircleRadius(5f);
        dataSet.setLineWidth(3f);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawValues(false);
        dataSet.setCircleColor(getResources().getColor(R.color.darkGreen));
        dataSet.setColor(getResources().getColor(R.color.darkGreen));
        return dataSet;
    }

    /**
     * Add entry to chart, maximum 28 visible points.
     */
    public void addEntry(BbtEntry entry, boolean animation) {

        entries.add(entry);

        LineData data = getData();
        ILineDataSet set = data.getDataSetByIndex(0);

        // The first entry creates the data set, so every entry goes into index 0.
        if (set == null) {
            data.addDataSet(createDataSet());
        }
        data.addEntry(entry, 0);
        // The data recomputes its min and max first, and then the chart recomputes its axes before
        // the visible range is set.
        data.notifyDataChanged();
        notifyDataSetChanged();
        // Fixes the visible x width at 28 units, which also caps zooming.
        setVisibleXRange(28f, 28f);
        // Highlights the x equal to the total entry count, for example x = 5 after the fifth
        // entry. With animation set to true, the listener runs and scrolls to that point.
        highlightValue(data.getEntryCount(), 0, animation);
    }

    public void scrollToX(float x) {
        // Vertical midpoint of the chart's y range; with the axes set up in initChart this is 25.
        float y = (getYChartMax() + getYChartMin()) / 2f;

        YAxis.AxisDependency axis = getData().getDataSetByIndex(0).getAxisDependency();
        // The animation starts from the value currently at the content's top-left corner.
        MPPointD leftPoint = getValuesByTouchPoint(mViewPortHandler.contentLeft(),
                mViewPortHandler.contentTop(), axis);
        float yTo;
        float xTo;
        // yTo and xTo are the visible height and width in values, found by dividing each axis span
        // by the current zoom. The target subtracts half the width so that x lands mid-screen:
        // with 28 visible units and x = 40, the target left edge is 26.
        yTo = getDeltaY(axis) / mViewPortHandler.getScaleY();
        xTo = getXAxis().mAxisRange / mViewPortHandler.getScaleX();

        ViewPortCenterJob job = ViewPortCenterJob.obtain(mViewPortHandler,
                x - xTo / 2f,
                y + yTo / 2f,
                getTransformer(axis),
                this,
                (float) leftPoint.x,
                (float) leftPoint.y, 200);
        addViewportJob(job);

        // leftPoint came from the MPPointD pool and its values are already in the job, so it is
        // returned here.
        MPPointD.recycleInstance(leftPoint);
    }

    public void setRealmKiiUser(RealmKiiUser user) {
        // The user sets both the unit bitmap drawn in onDraw and the left-axis range. It must not
        // be null, because applyDegreeUnit reads it.
        this.user = user;
        applyDegreeUnit();
    }

    public void applyDegreeUnit() {
        YAxis leftAxis = getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        // Only the left axis changes. The Fahrenheit range of 95.9 to 100.4 with 11 labels gives a
        // step of 0.45, and entries need no update because BbtEntry converts y on every read.
        if (user.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius) {
            leftAxis.setAxisMaxValue(38f);
            leftAxis.setAxisMinValue(35.5f);
        } else {
            leftAxis.setAxisMaxValue(100.4f);
            leftAxis.setAxisMinValue(95.9f);
        }

        // Recomputes the axes from the new min and max, then redraws.
        notifyDataSetChanged();
        invalidate();
    }

    public void setMainEntryChangedListener(MainEntryChangedListener listener) {
        this.mainEntryListener = listener;
    }

    public void setLeftYAxisViewListener(LeftYAxisTapListener listener) {
        this.leftYAxisListener = listener;
    }
}
