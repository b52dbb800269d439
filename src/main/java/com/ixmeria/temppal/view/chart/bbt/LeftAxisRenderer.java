/*
 * Left y-axis renderer that draws no labels. On each label pass it stores a 116 px wide rect at
 * the left edge, covering the full content height, which BbtLineChart tests single taps against.
 */
package com.ixmeria.temppal.view.chart.bbt;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LeftAxisRenderer extends YAxisRenderer {

    private Rect touchRect = new Rect();

    public LeftAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, yAxis, trans);
    }

	/**
	 * Empty override, so left-axis labels are never drawn.
	 */
	@Override
	protected void drawYLabels(Canvas c, float fixedPosition, float[] positions, float offset) {
	}

    @Override
    public void renderAxisLabels(Canvas c) {
        super.renderAxisLabels(c);

        //Tap area over the left axis
        touchRect.set(0, (int)mViewPortHandler.contentTop(),
                116,(int)mViewPortHandler.contentBottom());
    }

    /**
     * Until the first render the rect is empty, so no tap matches it.
     */
    Rect getTouchRect() {
        return touchRect;
    }
}
