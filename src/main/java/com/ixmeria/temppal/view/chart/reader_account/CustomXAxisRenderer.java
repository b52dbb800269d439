/*
 * Replaces the library's tick placement with a fixed grid centred on the content area: 21 vertical
 * lines spaced gridSpacing pixels apart, and five labels on every second line around the centre.
 * Label values are computed from gridStartValue and not read from the axis, so the owner must call
 * setGridSpacing and setGridStartValue before drawing; while both stay zero, every line and label
 * falls on the centre.
 */
package com.ixmeria.temppal.view.chart.reader_account;

import android.graphics.Canvas;
import android.graphics.Path;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CustomXAxisRenderer extends XAxisRenderer {
    private float gridStartValue = 0;
    private float gridSpacing = 0;

    public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, xAxis, trans);
    }

    @Override
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        float rotationAngleDegrees = mXAxis.getLabelRotationAngle();
        float xPos = (mViewPortHandler.contentLeft() + mViewPortHandler.contentRight())/2.0f;
        // five labels on every second grid line, centered on the content
        for (int i = 0; i < 5; i++) {
            // Labels sit at -4, -2, 0, 2 and 4 spacings from the centre.
            float xAxisPos = i * 2 * gridSpacing + (xPos - gridSpacing * 4);

            // With gridStartValue 10 the labels read 6, 8, 10, 12 and 14, so the centre label
            // shows gridStartValue.
            String txt = mXAxis.getValueFormatter().getFormattedValue(gridStartValue - 4 + i * 2, mXAxis);
            drawLabel(c, txt, xAxisPos, pos, anchor, rotationAngleDegrees);
        }
    }

    @Override
    public void renderGridLines(Canvas c) {

        setupGridPaint();

        Path gridLinePath = mRenderGridLinesPath;
        gridLinePath.reset();

        float xPos = (mViewPortHandler.contentLeft() + mViewPortHandler.contentRight())/2.0f;
        for (int i = 0; i < 21; i++) {
            // Lines run from 10 spacings left of the centre to 10 spacings right; only the x
            // coordinate is used.
            float xAxisPos = xPos - gridSpacing * 10 + i * gridSpacing;

            drawGridLine(c, xAxisPos, 0, gridLinePath);

        }
    }

    void setGridSpacing(float gridSpacing) {
        this.gridSpacing = gridSpacing;
    }

    public void setGridStartValue(float gridStartValue) {
        this.gridStartValue = gridStartValue;
    }

}
