/* stand-in for MPAndroidChart 3.x LineChartRenderer, written from the app's callers: lines and circles of the visible entries. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer {

    protected LineDataProvider mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mCirclePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected XBounds mXBounds = new XBounds();

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mRenderPaint.setStyle(Paint.Style.FILL);
        mCirclePaintInner.setStyle(Paint.Style.FILL);
        mCirclePaintInner.setColor(Color.WHITE);
    }

    /** the lines of every visible data set that has entries */
    public void drawData(Canvas c) {
        for (ILineDataSet set : mChart.getLineData().getDataSets()) {
            if (set.isVisible() && set.getEntryCount() > 0) {
                mRenderPaint.setStrokeWidth(set.getLineWidth());
                drawLinear(c, set);
            }
        }
    }

    /** drawn after the lines and outside their clip: the circles */
    public void drawExtras(Canvas c) {
        drawCircles(c);
    }

    /** straight segments between neighbouring entries of the visible range */
    protected void drawLinear(Canvas c, ILineDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mXBounds.set(mChart, dataSet);
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setColor(dataSet.getColor());
        float[] pts = new float[4];
        for (int i = mXBounds.min; i < mXBounds.min + mXBounds.range; i++) {
            Entry a = dataSet.getEntryForIndex(i);
            Entry b = dataSet.getEntryForIndex(i + 1);
            pts[0] = a.getX();
            pts[1] = a.getY() * mAnimator.getPhaseY();
            pts[2] = b.getX();
            pts[3] = b.getY() * mAnimator.getPhaseY();
            trans.pointValuesToPixel(pts);
            c.drawLines(pts, mRenderPaint);
        }
    }

    /** a circle (with its hole) on every visible entry inside the content */
    protected void drawCircles(Canvas c) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        float[] pt = new float[2];
        for (ILineDataSet set : mChart.getLineData().getDataSets()) {
            if (!set.isVisible() || !set.isDrawCirclesEnabled() || set.getEntryCount() == 0) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            mXBounds.set(mChart, set);
            mCirclePaintInner.setColor(set.getCircleHoleColor());
            for (int j = mXBounds.min; j <= mXBounds.min + mXBounds.range; j++) {
                Entry e = set.getEntryForIndex(j);
                pt[0] = e.getX();
                pt[1] = e.getY() * mAnimator.getPhaseY();
                trans.pointValuesToPixel(pt);
                if (!mViewPortHandler.isInBoundsX(pt[0]) || !mViewPortHandler.isInBoundsY(pt[1])) continue;
                mRenderPaint.setColor(set.getCircleColor(j));
                c.drawCircle(pt[0], pt[1], set.getCircleRadius(), mRenderPaint);
                if (set.isDrawCircleHoleEnabled() && set.getCircleHoleRadius() < set.getCircleRadius()) {
                    c.drawCircle(pt[0], pt[1], set.getCircleHoleRadius(), mCirclePaintInner);
                }
            }
        }
    }

    /**
     * Index range of a data set's entries in view: min is the last entry at or left of the lowest
     * visible x (else 0), min + range the first entry at or right of the highest (else the last).
     */
    protected class XBounds {
        public int min;
        public int range;

        public void set(LineDataProvider chart, ILineDataSet dataSet) {
            float low = chart.getLowestVisibleX();
            float high = chart.getHighestVisibleX();
            int n = dataSet.getEntryCount();
            min = 0;
            while (min + 1 < n && dataSet.getEntryForIndex(min + 1).getX() <= low) min++;
            int max = min;
            while (max + 1 < n && dataSet.getEntryForIndex(max).getX() < high) max++;
            range = (int) ((max - min) * mAnimator.getPhaseX());
        }
    }
}
