/*
 * Y-axis renderer that skips the library's limit-line pass and offers drawLimitLines for the owner
 * to call instead. Each enabled limit line is drawn as a horizontal stroke ending 8 dp short of
 * the right edge, with a label right-aligned near that edge. A line whose colour equals the low or
 * high icon colour also gets that icon at its right end, and the icon's pixel bounds are passed to
 * the listener. renderAxisLabels adds a translucent white band over the left side of the chart.
 */
package com.ixmeria.temppal.view.chart.reader_account;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LimitLineYAxisRenderer extends YAxisRenderer{

    /**
     * Receives the pixel rectangles of the icons each time they are drawn.
     */
    interface LimitLineIconListener {
        void setLowIconBounds(int left, int top, int right, int bottom);

        void setHighIconBounds(int left, int top, int right, int bottom);
    }

    private LimitLineIconListener iconListener;

    /**
     * Colours that select which icon a limit line gets; a line matching both gets both.
     */
    private int lowIconColor = 0;
    private int highIconColor = 0;

    private Bitmap highIconBitmap;
    private Bitmap lowIconBitmap;
    private Rect overlayRect;

    LimitLineYAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans, Bitmap lowIconBitmap, int lowIconColor, Bitmap highIconBitmap, int highIconColor) {
        super(viewPortHandler, yAxis, trans);
        this.highIconBitmap = highIconBitmap;
        this.lowIconColor = lowIconColor;
        this.highIconColor = highIconColor;
        this.lowIconBitmap = lowIconBitmap;

        overlayRect = new Rect();
    }

    @Override
    public void renderAxisLine(Canvas c) {

        mAxisLinePaint.setColor(mYAxis.getAxisLineColor());
        mAxisLinePaint.setStrokeWidth(mYAxis.getAxisLineWidth());

    }

    @Override
    public void renderLimitLines(Canvas c) {
    }

    /**
     * The icon listener must be set before this runs whenever a line's colour matches an icon
     * colour, since the bounds are reported on every draw.
     */
    public void drawLimitLines(Canvas c) {

        List<LimitLine> limitLines = mYAxis.getLimitLines();

        if (limitLines == null || limitLines.size() <= 0)
            return;

        // Only pts[1] matters: x stays 0 and the converted y gives the line's pixel row.
        float[] pts = mRenderLimitLinesBuffer;
        pts[0] = 0;
        pts[1] = 0;

        Path limitLinePath = mRenderLimitLines;
        limitLinePath.reset();

        for (int i = 0; i < limitLines.size(); i++) {

            LimitLine l = limitLines.get(i);

            if (!l.isEnabled())
                continue;

            mLimitLinePaint.setStyle(Paint.Style.STROKE);
            mLimitLinePaint.setColor(l.getLineColor());
            mLimitLinePaint.setStrokeWidth(l.getLineWidth());
            mLimitLinePaint.setPathEffect(l.getDashPathEffect());

            pts[1] = l.getLimit();

            mTrans.pointValuesToPixel(pts);

            float offset = Utils.convertDpToPixel(8);

            limitLinePath.moveTo(mViewPortHandler.contentLeft(), pts[1]);
            limitLinePath.lineTo(mViewPortHandler.contentRight() - offset, pts[1]);

            c.drawPath(limitLinePath, mLimitLinePaint);
            // Reset after each line so the next draw does not repeat earlier lines.
            limitLinePath.reset();

            if (l.getLineColor() == lowIconColor) {
                // The icon's right edge lands where the line ends, and it is centred on the line
                // vertically.
                c.drawBitmap(lowIconBitmap, mViewPortHandler.contentRight() - lowIconBitmap.getWidth() - offset, pts[1] - lowIconBitmap.getHeight()/2, null);
                iconListener.setLowIconBounds((int)(mViewPortHandler.contentRight() - lowIconBitmap.getWidth() - offset),
                        (int)(pts[1] - lowIconBitmap.getHeight()/2),
                        (int) (mViewPortHandler.contentRight() - offset),
                        (int) (pts[1] + lowIconBitmap.getHeight()/2));
            }
            if (l.getLineColor() == highIconColor) {
                c.drawBitmap(highIconBitmap, mViewPortHandler.contentRight() - highIconBitmap.getWidth() - offset, pts[1] - highIconBitmap.getHeight()/2, null);
                iconListener.setHighIconBounds((int)(mViewPortHandler.contentRight() - highIconBitmap.getWidth() - offset),
                        (int)(pts[1] - highIconBitmap.getHeight()/2),
                        (int) (mViewPortHandler.contentRight() - offset),
                        (int) (pts[1] + highIconBitmap.getHeight()/2));
            }

            String label = l.getLabel();

            // if drawing the limit-value label is enabled
            if (label != null && !label.equals("")) {

                mLimitLinePaint.setStyle(l.getTextStyle());
                mLimitLinePaint.setPathEffect(null);
                mLimitLinePaint.setTypeface(l.getTypeface());
                // Styles the paint for text; the line styles are set again at the top of the next
                // pass.
                mLimitLinePaint.setStrokeWidth(0.5f);
                mLimitLinePaint.setTextSize(l.getTextSize());
                mLimitLinePaint.setColor(l.getTextColor());

                float labelLineHeight = Utils.calcTextHeight(mLimitLinePaint, label);

                mLimitLinePaint.setTextAlign(Paint.Align.RIGHT);
                // Adding half the text height to the baseline centres the label on the line.
                c.drawText(label, mViewPortHandler.contentRight() - Utils.convertDpToPixel(12f), pts[1] + labelLineHeight / 2.0f, mLimitLinePaint);

            }
        }
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        super.renderAxisLabels(c);

        // Covers 80 pixels from the left, reaching 30 pixels above and below the content area.
        overlayRect.set(0,(int) mViewPortHandler.contentTop() - 30,80, (int) mViewPortHandler.contentBottom() + 30);
        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        // Alpha 80 of 255 makes the white band translucent.
        paint.setAlpha(80);
        c.drawRect(overlayRect, paint);
    }

    public void setIconListener(LimitLineIconListener iconListener) {
        this.iconListener = iconListener;
    }
}
