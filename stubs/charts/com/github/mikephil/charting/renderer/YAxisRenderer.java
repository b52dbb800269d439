/* stand-in for MPAndroidChart 3.x YAxisRenderer, written from the app's callers: y labels, grid, axis line and limit lines. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class YAxisRenderer extends AxisRenderer {

    protected YAxis mYAxis;
    protected Path mRenderGridLinesPath = new Path();
    protected float[] mRenderLimitLinesBuffer = new float[2];
    protected Path mRenderLimitLines = new Path();

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
    }

    /** When zoomed in, only the y range between the content's bottom and top counts. */
    @Override
    public void computeAxis(float min, float max) {
        // The library swaps min and max here when the axis is inverted; this stub does not check
        // inversion.
        if (mViewPortHandler.contentHeight() > 10 && mViewPortHandler.getScaleY() > 1f) {
            MPPointD top = mTrans.getValuesByTouchPoint(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop());
            MPPointD bottom = mTrans.getValuesByTouchPoint(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom());
            min = (float) bottom.y;
            max = (float) top.y;
            MPPointD.recycleInstance(top);
            MPPointD.recycleInstance(bottom);
        }
        computeAxisValues(min, max);
    }

    /** pixel y of every axis entry at index i * 2 + 1 (x,y pairs) */
    protected float[] getTransformedPositions() {
        float[] positions = new float[mYAxis.mEntryCount * 2];
        for (int i = 0; i < positions.length; i += 2) {
            positions[i + 1] = mYAxis.mEntries[i / 2];
        }
        mTrans.pointValuesToPixel(positions);
        return positions;
    }

    /** Labels sit inside or outside the content edge of their side, 5 dp from it. */
    public void renderAxisLabels(Canvas c) {
        // The library also returns when labels are turned off and adds the axis's own x and y
        // offsets; this stub ignores both.
        if (!mYAxis.isEnabled()) return;
        mAxisLabelPaint.setTypeface(mYAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
        mAxisLabelPaint.setColor(mYAxis.getTextColor());
        float xOffset = Utils.convertDpToPixel(5f);
        float yOffset = Utils.calcTextHeight(mAxisLabelPaint, "A") / 2.5f;
        boolean inside = mYAxis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        float xPos;
        if (mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT) {
            mAxisLabelPaint.setTextAlign(inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            xPos = inside ? mViewPortHandler.contentLeft() + xOffset : mViewPortHandler.contentLeft() - xOffset;
        } else {
            mAxisLabelPaint.setTextAlign(inside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            xPos = inside ? mViewPortHandler.contentRight() - xOffset : mViewPortHandler.contentRight() + xOffset;
        }
        drawYLabels(c, xPos, getTransformedPositions(), yOffset);
    }

    protected void drawYLabels(Canvas c, float fixedPosition, float[] positions, float offset) {
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            // Only the top-label setting is read; the library also skips the bottom label when
            // that is turned off.
            if (!mYAxis.isDrawTopYLabelEntryEnabled() && i >= mYAxis.mEntryCount - 1) return;
            c.drawText(mYAxis.getFormattedLabel(i), fixedPosition, positions[i * 2 + 1] + offset, mAxisLabelPaint);
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLineEnabled()) return;
        mAxisLinePaint.setColor(mYAxis.getAxisLineColor());
        mAxisLinePaint.setStrokeWidth(mYAxis.getAxisLineWidth());
        float x = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT
                ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled()) return;
        if (mYAxis.isDrawGridLinesEnabled()) {
            float[] positions = getTransformedPositions();
            mGridPaint.setColor(mYAxis.getGridColor());
            mGridPaint.setStrokeWidth(mYAxis.getGridLineWidth());
            mGridPaint.setPathEffect(mYAxis.getGridDashPathEffect());
            for (int i = 0; i < positions.length; i += 2) {
                mRenderGridLinesPath.moveTo(mViewPortHandler.contentLeft(), positions[i + 1]);
                mRenderGridLinesPath.lineTo(mViewPortHandler.contentRight(), positions[i + 1]);
                c.drawPath(mRenderGridLinesPath, mGridPaint);
                mRenderGridLinesPath.reset();
            }
        }
        if (mYAxis.isDrawZeroLineEnabled()) {
            drawZeroLine(c);
        }
    }

    /**
     * The library draws this with its own zero-line paint, color and width; this stub reuses the
     * grid paint as last set.
     */
    protected void drawZeroLine(Canvas c) {
        float[] pts = {0f, 0f};
        mTrans.pointValuesToPixel(pts);
        c.drawLine(mViewPortHandler.contentLeft(), pts[1], mViewPortHandler.contentRight(), pts[1], mGridPaint);
    }

    /**
     * Only the lines are drawn; the library also draws each limit line's label.
     */
    public void renderLimitLines(Canvas c) {
        for (LimitLine l : mYAxis.getLimitLines()) {
            if (!l.isEnabled()) continue;
            mRenderLimitLinesBuffer[0] = 0f;
            mRenderLimitLinesBuffer[1] = l.getLimit();
            mTrans.pointValuesToPixel(mRenderLimitLinesBuffer);
            mLimitLinePaint.setColor(l.getLineColor());
            mLimitLinePaint.setStrokeWidth(l.getLineWidth());
            mLimitLinePaint.setPathEffect(l.getDashPathEffect());
            mRenderLimitLines.moveTo(mViewPortHandler.contentLeft(), mRenderLimitLinesBuffer[1]);
            mRenderLimitLines.lineTo(mViewPortHandler.contentRight(), mRenderLimitLinesBuffer[1]);
            c.drawPath(mRenderLimitLines, mLimitLinePaint);
            mRenderLimitLines.reset();
        }
    }
}
