/*
 * Right y-axis renderer that replaces the axis line with two light grey 3 dp lines: one at the
 * content's right edge and one at its horizontal centre. It skips the first label, and after the
 * labels it covers an 80 px strip at the right edge with translucent white. Grid points come from
 * the axis entries in the same half-step layout as BbtLineChart's grid background.
 */
package com.ixmeria.temppal.view.chart.bbt;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RightAxisRenderer extends YAxisRenderer {

    private Rect touchRect = new Rect();

    public RightAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, yAxis, trans);
    }

    @Override
    public void renderAxisLine(Canvas c) {
        // Colour and width are set on every call, overriding the axis settings.
        mAxisLinePaint.setColor(Color.parseColor("#ffdfdfdf"));
        mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(3));
        c.drawLine(mViewPortHandler.contentRight(), mViewPortHandler.contentTop(), mViewPortHandler.contentRight(),
                mViewPortHandler.contentBottom(), mAxisLinePaint);

        // The second line sits at the horizontal centre of the content, where scrollToX places the
        // selected entry.
        float xCenter = (mViewPortHandler.contentLeft() + mViewPortHandler.contentRight()) / 2;
        c.drawLine(xCenter, mViewPortHandler.contentTop(), xCenter, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    @Override
    public void renderGridLines(Canvas c) {

        if (!mYAxis.isEnabled())
            return;

        if (mYAxis.isDrawGridLinesEnabled()) {

            float[] positions = computeGridPoints();

            mGridPaint.setColor(mYAxis.getGridColor());
            mGridPaint.setStrokeWidth(mYAxis.getGridLineWidth());
            mGridPaint.setPathEffect(mYAxis.getGridDashPathEffect());

            Path gridLinePath = mRenderGridLinesPath;
            gridLinePath.reset();

            for (int i = 0; i < positions.length; i += 2) {
                gridLinePath.reset();
            }
        }

        // The zero line follows its own axis setting, independently of the grid lines.
        if (mYAxis.isDrawZeroLineEnabled()) {
            drawZeroLine(c);
        }
    }

    /**
     * Builds 25 groups of four floats, one for each of mEntries[0] to mEntries[24]: a point at the
     * entry and another half a step above it. It then converts them to pixels, so the axis must
     * hold at least 25 entries.
     */
    private float[] computeGridPoints() {
        float[] positions = new float[100];
        float hGap = (mYAxis.mEntries[1] - mYAxis.mEntries[0]) / 2;
        for (int i = 0; i < positions.length; i += 4) {
            positions[i + 1] = mYAxis.mEntries[i / 4];
            positions[i + 3] = mYAxis.mEntries[i / 4] + hGap;
        }

        mTrans.pointValuesToPixel(positions);
        return positions;
    }

    @Override
    protected void drawYLabels(Canvas c, float fixedPosition, float[] positions, float offset) {
        // Starts at 1, so the first entry's label is never drawn. With the top label disabled, the
        // loop returns at the last entry, so for 25 entries only labels 1 to 23 appear.
        for (int i = 1; i < mYAxis.mEntryCount; i++) {

            String text = mYAxis.getFormattedLabel(i);

            if (!mYAxis.isDrawTopYLabelEntryEnabled() && i >= mYAxis.mEntryCount - 1)
                return;

            // positions holds x,y pairs, so index i*2+1 is the y pixel of entry i.
            c.drawText(text, fixedPosition, positions[i * 2 + 1] + offset, mAxisLabelPaint);
        }
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        super.renderAxisLabels(c);

        //Translucent white strip over the right edge of the content
        touchRect.set((int)mViewPortHandler.contentRight() - 80, (int)mViewPortHandler.contentTop(),
                (int)mViewPortHandler.contentRight(),(int)mViewPortHandler.contentBottom());

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        // An alpha of 95 out of 255 makes the white strip partly transparent.
        p.setAlpha(95);
        c.drawRect(touchRect, p);
    }
}
