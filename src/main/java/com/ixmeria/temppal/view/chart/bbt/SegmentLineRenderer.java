/*
 * Line renderer that draws a data set as separate segments, each joining a visible entry to the
 * one before it. A pair is dropped when either entry is missing or has a y of exactly 0 or 32,
 * which leaves a gap in the line. All kept segments are converted to pixels together and drawn
 * with a single drawLines call.
 */
package com.ixmeria.temppal.view.chart.bbt;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class SegmentLineRenderer extends LineChartRenderer {

    private float[] mLineBuffer = new float[4];

    public SegmentLineRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawLinear(Canvas c, ILineDataSet dataSet) {
        int cnt = dataSet.getEntryCount();

        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

        float phaseY = mAnimator.getPhaseY();

        mRenderPaint.setStyle(Paint.Style.STROKE);

        mXBounds.set(mChart, dataSet);

        // Each segment needs four floats. The buffer grows to 8 floats per entry, for example 80
        // for 10 entries, and is kept for later draws.
        if (mLineBuffer.length < Math.max((cnt) * 2, 2) * 2) {
            mLineBuffer = new float[Math.max((cnt) * 2, 2) * 4];
        }

        if (dataSet.getEntryForIndex(mXBounds.min) != null) {

            int j = 0;

            // Walks the visible index range given by mXBounds, inclusive at both ends.
            for (int x = mXBounds.min; x <= mXBounds.range + mXBounds.min; x++) {

                // Index 0 pairs with itself, which gives a zero-length segment.
                Entry e1 = dataSet.getEntryForIndex(x == 0 ? 0 : (x - 1));
                Entry e2 = dataSet.getEntryForIndex(x);

                if (e1 == null || e2 == null || e1.getY() == 0 || e2.getY() == 0 ||
                        e1.getY() == 32f || e2.getY() == 32) continue;

                mLineBuffer[j++] = e1.getX();
                // Multiplying by phaseY lets the y animation grow the line up from zero.
                mLineBuffer[j++] = e1.getY() * phaseY;
                mLineBuffer[j++] = e2.getX();
                mLineBuffer[j++] = e2.getY() * phaseY;
            }
            // j counts the floats filled in this pass, so only those segments are drawn even
            // though the whole buffer is transformed.
            if (j > 0) {
                trans.pointValuesToPixel(mLineBuffer);

                final int size = j;

                mRenderPaint.setColor(dataSet.getColor());
                c.drawLines(mLineBuffer, 0, size, mRenderPaint);
            }
        }

        mRenderPaint.setPathEffect(null);
    }
}
