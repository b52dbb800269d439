/* stand-in for MPAndroidChart 3.x XAxisRenderer, written from the app's callers: x grid lines, axis line and labels. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer extends AxisRenderer {

    protected XAxis mXAxis;
    protected Path mRenderGridLinesPath = new Path();
    protected float[] mRenderGridLinesBuffer = new float[2];

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** When zoomed in, only the x range between the content's left and right edges counts. */
    @Override
    public void computeAxis(float min, float max) {
        if (mViewPortHandler.contentWidth() > 10 && mViewPortHandler.getScaleX() > 1f) {
            MPPointD left = mTrans.getValuesByTouchPoint(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop());
            MPPointD right = mTrans.getValuesByTouchPoint(mViewPortHandler.contentRight(), mViewPortHandler.contentTop());
            min = (float) left.x;
            max = (float) right.x;
            MPPointD.recycleInstance(left);
            MPPointD.recycleInstance(right);
        }
        computeAxisValues(min, max);
    }

    /** pixel x of every axis entry, as x,y pairs */
    private float[] entryPositions() {
        if (mRenderGridLinesBuffer.length != mXAxis.mEntryCount * 2) {
            mRenderGridLinesBuffer = new float[mXAxis.mEntryCount * 2];
        }
        for (int i = 0; i < mRenderGridLinesBuffer.length; i += 2) {
            mRenderGridLinesBuffer[i] = mXAxis.mEntries[i / 2];
            mRenderGridLinesBuffer[i + 1] = 0f;
        }
        mTrans.pointValuesToPixel(mRenderGridLinesBuffer);
        return mRenderGridLinesBuffer;
    }

    public void renderAxisLabels(Canvas c) {
        // The library also returns when drawing labels is turned off on the axis; this stub does
        // not check that.
        if (!mXAxis.isEnabled()) return;
        mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        // The library uses the axis's own y offset here; this stub always places labels 5 dp from
        // the edge, and every position but TOP, including the inside and both-sided ones, goes
        // below the content.
        float offset = Utils.convertDpToPixel(5f);
        if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
            drawLabels(c, mViewPortHandler.contentTop() - offset, new MPPointF(0.5f, 1f));
        } else {
            drawLabels(c, mViewPortHandler.contentBottom() + offset, new MPPointF(0.5f, 0f));
        }
    }

    /** one label per axis entry inside the content, at height pos */
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        float[] positions = entryPositions().clone();
        for (int i = 0; i < positions.length; i += 2) {
            if (mViewPortHandler.isInBoundsX(positions[i])) {
                String label = mXAxis.getValueFormatter().getFormattedValue(mXAxis.mEntries[i / 2], mXAxis);
                drawLabel(c, label, positions[i], pos, anchor, mXAxis.getLabelRotationAngle());
            }
        }
    }

    /** Anchor y 1 puts the text's baseline on y, 0 hangs the text below y. Labels are not rotated. */
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        float height = Utils.calcTextHeight(mAxisLabelPaint, formattedLabel);
        c.drawText(formattedLabel, x, y + (1f - anchor.y) * height, mAxisLabelPaint);
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isDrawGridLinesEnabled() || !mXAxis.isEnabled()) return;
        float[] positions = entryPositions();
        setupGridPaint();
        for (int i = 0; i < positions.length; i += 2) {
            drawGridLine(c, positions[i], positions[i + 1], mRenderGridLinesPath);
        }
    }

    protected void setupGridPaint() {
        mGridPaint.setColor(mXAxis.getGridColor());
        mGridPaint.setStrokeWidth(mXAxis.getGridLineWidth());
        mGridPaint.setPathEffect(mXAxis.getGridDashPathEffect());
    }

    /** a full-height line at pixel x; y is not used */
    protected void drawGridLine(Canvas c, float x, float y, Path gridLinePath) {
        gridLinePath.moveTo(x, mViewPortHandler.contentBottom());
        gridLinePath.lineTo(x, mViewPortHandler.contentTop());
        c.drawPath(gridLinePath, mGridPaint);
        gridLinePath.reset();
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isDrawAxisLineEnabled() || !mXAxis.isEnabled()) return;
        mAxisLinePaint.setColor(mXAxis.getAxisLineColor());
        mAxisLinePaint.setStrokeWidth(mXAxis.getAxisLineWidth());
        // Only TOP puts the line at the top; the library also draws it there for TOP_INSIDE, and
        // on both edges for BOTH_SIDED.
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
                ? mViewPortHandler.contentTop() : mViewPortHandler.contentBottom();
        c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisLinePaint);
    }
}
