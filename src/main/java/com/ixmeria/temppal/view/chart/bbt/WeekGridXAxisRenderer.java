/*
 * Draws the x-axis grid so that each data point dated on a Saturday gets a dashed full-height
 * separator in its own paint in place of an ordinary grid line, and adds top and bottom border
 * lines. Dates are parsed from each BbtEntry's yyyy-MM-dd id. Axis entry values are used as
 * indexes into dataPoints while separators use each entry's own x, so the two line up only when
 * every x equals its list index.
 */
package com.ixmeria.temppal.view.chart.bbt;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.ixmeria.temppal.event.DateFormatCache;

import org.joda.time.DateTimeConstants;

import java.util.ArrayList;
import java.util.List;

public class WeekGridXAxisRenderer extends XAxisRenderer {

    /**
     * Its dash effect is read from the axis once, here in the constructor, so later changes to the
     * axis dash setting do not reach it.
     */
    private Paint gridPaint;
    private Paint bottomLinePaint;
    private ArrayList<BbtEntry> dataPoints;

    public WeekGridXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans,
            ArrayList<BbtEntry> dataPoints) {
        super(viewPortHandler, xAxis, trans);
        gridPaint = new Paint();
        gridPaint.setColor(Color.parseColor("#ffffa3b5"));
        gridPaint.setStrokeWidth(1f);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(mXAxis.getGridDashPathEffect());
        bottomLinePaint = new Paint();
        bottomLinePaint.setColor(Color.parseColor("#ffbbbbbb"));
        bottomLinePaint.setStrokeWidth(1f);
        this.dataPoints = dataPoints;
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (mXAxis.isDrawGridLinesEnabled() && mXAxis.isEnabled()) {
            // Reallocates only when the entry count changed; each axis entry needs an x,y pair, so
            // 7 entries take 14 floats.
            if (mRenderGridLinesBuffer.length != mAxis.mEntryCount * 2) {
                mRenderGridLinesBuffer = new float[mXAxis.mEntryCount * 2];
            }
            float[] positions = mRenderGridLinesBuffer;
            float[] weekSeparatorPositions = collectWeekPositions();

            // entries without data or on a week separator are moved out of view
            for (int i = 0; i < positions.length; i += 2) {
                // Values below zero or at or past the list size have no data point, e.g. value 10
                // with 10 points.
                if (mXAxis.mEntries[i / 2] < 0 || dataPoints.size() <= mXAxis.mEntries[i / 2]) {
                    positions[i] = 1000;
                    positions[i + 1] = 1000;
                } else {
                    // Saturday points get no ordinary line because collectWeekPositions draws a
                    // dashed separator at the same spot.
                    if (DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd")
                            .parseDateTime(dataPoints.get((int) mXAxis.mEntries[i / 2]).getBbtData().getDateId())
                            .getDayOfWeek() == DateTimeConstants.SATURDAY) {
                        positions[i] = 1000;
                        positions[i + 1] = 1000;
                    } else {
                        positions[i] = mXAxis.mEntries[i / 2];
                        positions[i + 1] = mXAxis.mEntries[i / 2];
                    }
                }
            }

            mTrans.pointValuesToPixel(positions);
            mTrans.pointValuesToPixel(weekSeparatorPositions);

            setupGridPaint();

            // One Path is shared by both loops; it is reset here and after each separator so no
            // segment is drawn twice or with the wrong paint.
            Path gridLinePath = mRenderGridLinesPath;
            gridLinePath.reset();

            for (int i = 0; i < positions.length; i += 2) {
                drawGridLine(c, positions[i], positions[i + 1], gridLinePath);
            }

            for (int i = 0; i < weekSeparatorPositions.length; i += 2) {
                drawVerticalLine(c, weekSeparatorPositions[i], weekSeparatorPositions[i + 1], gridLinePath,
                        gridPaint);
            }
        }
    }

    /**
     * Builds x,y pairs in list order for every Saturday point, repeating x as the unused y; with
     * no Saturdays the array is empty and no separator is drawn.
     */
    private float[] collectWeekPositions() {
        List<Float> weekPositionEntries = new ArrayList<>();
        for (BbtEntry entry : dataPoints) {
            if (DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd").parseDateTime(entry.getBbtData().getDateId())
                    .getDayOfWeek() == DateTimeConstants.SATURDAY) {
                weekPositionEntries.add(entry.getX());
                weekPositionEntries.add(entry.getX());
            }
        }
        float[] result = new float[weekPositionEntries.size()];
        int i=0;
        for (float weekPosition: weekPositionEntries) {
            result[i++] = weekPosition;
        }
        return result;
    }

    private void drawVerticalLine(Canvas c, float x, float y, Path gridLinePath, Paint gridPaint) {
        gridLinePath.moveTo(x, mViewPortHandler.contentBottom());
        gridLinePath.lineTo(x, mViewPortHandler.contentTop());
        c.drawPath(gridLinePath, gridPaint);
        gridLinePath.reset();
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (mXAxis.isDrawAxisLineEnabled() && mXAxis.isEnabled()) {
            // The axis paint is recoloured on every call; the top border uses the configured axis
            // width and the bottom border the fixed 1-pixel bottomLinePaint, both spanning the
            // full content width.
            mAxisLinePaint.setColor(Color.parseColor("#ffdfdfdf"));
            mAxisLinePaint.setStrokeWidth(mXAxis.getAxisLineWidth());
            c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(),
                    mViewPortHandler.contentRight(), mViewPortHandler.contentTop(), mAxisLinePaint);
            c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(),
                    mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), bottomLinePaint);
        }
    }
}
