/*
 * Draws line-chart data sets whose entries are TemperatureEntry objects: drawLinear draws straight
 * segments between neighbouring entries, and drawCircles draws a marker bitmap at each point. Line
 * segments are cut wherever an entry's session start time differs from the one before, so separate
 * sessions are never joined. Circle markers are pre-rendered once per colour into bitmaps, cached
 * per data set, then stamped at each point. Entries that carry a note get a second bitmap whose
 * centre is filled with holePaint. Both draw methods share mRenderPaint and mXBounds from the base
 * renderer and reset them per data set.
 */
package com.ixmeria.temppal.view.chart.reader_account;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

class CircleLineRenderer extends LineChartRenderer {

    /**
     * Segment buffer in groups of four floats (x1, y1, x2, y2), filled in value space and
     * converted to pixels in place; drawLinear replaces it with a larger array when the entry
     * count needs more room.
     */
    private float[] mLineBuffer = new float[4];

    private Path mCirclePathBuffer = new Path();

    /**
     * Single point reused for every circle: x and y are written in value space and overwritten
     * with pixel coordinates.
     */
    private float[] mCirclesBuffer = new float[2];

    /**
     * Keyed by the data set object itself, so a new data set instance gets a fresh cache; nothing
     * here ever removes an entry.
     */
    private HashMap<IDataSet, CircleLineRenderer.CircleBitmapCache> mImageCaches = new HashMap<>();

    /**
     * Fill paint for the centre of markers on entries that have a note, set to an opaque colour in
     * the constructor.
     */
    private Paint holePaint;

    /**
     * Session start of the entry last seen by drawLinear; a segment is only added when the next
     * entry has the same value.
     */
    private Date sessionStartTime;


    CircleLineRenderer(LineDataProvider chart, ChartAnimator animator,
                       ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
        holePaint = new Paint();
        holePaint.setStyle(Paint.Style.FILL);
        holePaint.setARGB(255, 249, 191, 87);
    }

    /**
     * Three parallel arrays indexed by slot: slot k holds a circle colour, its plain marker bitmap
     * and its hole marker bitmap.
     */
    private class CircleBitmapCache {

        private Bitmap[] circleBitmaps;
        private Bitmap[] holeBitmaps;
        private int[] circleColors;

        /**
         * Grows the arrays to at least circlesToShow, copying existing slots across; it never
         * shrinks them, and the first call allocates them.
         */
        private void ensureCircleCache(int circlesToShow) {

            // set the size of the cache arrays
            if (circleBitmaps == null) {
                circleBitmaps = new Bitmap[circlesToShow];
                holeBitmaps = new Bitmap[circlesToShow];
            } else if (circleBitmaps.length < circlesToShow) {
                Bitmap[] tmp = new Bitmap[circlesToShow];
                Bitmap[] tmpHole = new Bitmap[circlesToShow];
                for (int i = 0; i < circleBitmaps.length; i++) {
                    tmp[i] = circleBitmaps[i];
                    tmpHole[i] = holeBitmaps[i];
                }
                circleBitmaps = tmp;
                holeBitmaps = tmpHole;
            }

            if (circleColors == null) {
                circleColors = new int[circlesToShow];
            } else if (circleColors.length < circlesToShow) {
                int[] tmp = new int[circlesToShow];
                for (int i = 0; i < circleColors.length; i++) {
                    tmp[i] = circleColors[i];
                }
                circleColors = tmp;
            }
        }
    }


    @Override
    protected void drawCircles(Canvas c) {

        mRenderPaint.setStyle(Paint.Style.FILL);

        float phaseY = mAnimator.getPhaseY();

        mCirclesBuffer[0] = 0;
        mCirclesBuffer[1] = 0;

        List<ILineDataSet> dataSets = mChart.getLineData().getDataSets();

        for (int i = 0; i < dataSets.size(); i++) {
            ILineDataSet dataSet = dataSets.get(i);

            CircleLineRenderer.CircleBitmapCache imageCache;

            if (!mImageCaches.containsKey(dataSet)) {
                imageCache = new CircleLineRenderer.CircleBitmapCache();
                mImageCaches.put(dataSet, imageCache);
            } else {
                imageCache = mImageCaches.get(dataSet);
            }

            // The cache is sized before the visibility check, so hidden data sets still get their
            // arrays.
            imageCache.ensureCircleCache(dataSet.getCircleColorCount());

            if (!dataSet.isVisible() || !dataSet.isDrawCirclesEnabled() ||
                    dataSet.getEntryCount() == 0) {

                continue;
            }

            mCirclePaintInner.setColor(dataSet.getCircleHoleColor());

            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

            mXBounds.set(mChart, dataSet);

            float circleRadius = dataSet.getCircleRadius();
            float circleHoleRadius = dataSet.getCircleHoleRadius();

            // A hole is drawn only when enabled and the hole radius lies strictly between zero and
            // the circle radius.
            boolean drawTransparentCircleHole = dataSet.isDrawCircleHoleEnabled() &&
                    circleHoleRadius < circleRadius &&
                    circleHoleRadius > 0.f;

            // Only this one hole colour value selects the cut-out ring drawing path below.
            boolean drawTransparentHole = drawTransparentCircleHole &&
                    (dataSet.getCircleHoleColor() == 0x112233);

            // Inclusive last index: with min 5 and range 3, entries 5 to 8 are visited.
            int lastIndex = mXBounds.range + mXBounds.min;

            for (int j = mXBounds.min; j <= lastIndex; j++) {
                final TemperatureEntry e = (TemperatureEntry) dataSet.getEntryForIndex(j);

                if (e == null) break;

                mCirclesBuffer[0] = e.getX();
                // Scaling y by the animation phase draws points part way toward zero while the
                // chart animates in.
                mCirclesBuffer[1] = e.getY() * phaseY;

                trans.pointValuesToPixel(mCirclesBuffer);

                // Once a point lies past the right edge the loop stops and the rest of the range
                // is not drawn.
                if (!mViewPortHandler.isInBoundsRight(mCirclesBuffer[0])) {
                    break;
                }
                if (!mViewPortHandler.isInBoundsLeft(mCirclesBuffer[0]) ||
                        !mViewPortHandler.isInBoundsY(mCirclesBuffer[1])) {
                    continue;
                }

                int circleColor = dataSet.getCircleColor(j);
                mRenderPaint.setColor(circleColor);

                Bitmap circleBitmap = null;
                Bitmap holeBitmap = null;

                // k is declared outside the loop because it ends at the slot to read or fill: the
                // first slot with the same colour, or the first empty slot.
                int k;
                for (k = 0; k < imageCache.circleColors.length; k++) {

                    if (imageCache.circleColors[k] == circleColor) {
                        circleBitmap = imageCache.circleBitmaps[k];
                        holeBitmap = imageCache.holeBitmaps[k];
                        break;
                    } else if (imageCache.circleBitmaps[k] == null) {
                        circleBitmap = null;
                        holeBitmap = null;
                        break;
                    }
                }

                if (circleBitmap == null) {
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    // The extra 0.1 leaves a margin around the circle: a radius of 10 gives a 21
                    // pixel square.
                    int diameter = (int) (circleRadius * 2.1);
                    circleBitmap = Bitmap.createBitmap(diameter, diameter, conf);
                    holeBitmap = Bitmap.createBitmap(diameter, diameter, conf);
                    Canvas cCircle = new Canvas(circleBitmap);
                    Canvas cHole = new Canvas(holeBitmap);
                    imageCache.circleBitmaps[k] = circleBitmap;
                    imageCache.holeBitmaps[k] = holeBitmap;
                    imageCache.circleColors[k] = circleColor;

                    if (drawTransparentHole) {
                        System.out.println(">>>>>drawTransparentCircleHole : " + e.getX());
                        mCirclePathBuffer.reset();
                        // The outer circle clockwise and the inner one counter-clockwise make the
                        // inner area a hole under the default winding fill.
                        mCirclePathBuffer.addCircle(
                                circleRadius, circleRadius, circleRadius, Path.Direction.CW);
                        mCirclePathBuffer.addCircle(
                                circleRadius, circleRadius, circleHoleRadius, Path.Direction.CCW);

                        cCircle.drawPath(mCirclePathBuffer, mRenderPaint);
                        cHole.drawPath(mCirclePathBuffer, holePaint);
                    } else {

                        cCircle.drawCircle(
                                circleRadius, circleRadius, circleRadius,
                                mRenderPaint);

                        cHole.drawCircle(
                                circleRadius, circleRadius, circleRadius,
                                mRenderPaint);

                        // Otherwise the hole is painted over the solid circle: the inner paint on
                        // the plain bitmap, holePaint on the noted one.
                        if (drawTransparentCircleHole) {

                            cCircle.drawCircle(
                                    circleRadius, circleRadius, circleHoleRadius,
                                    mCirclePaintInner);

                            cHole.drawCircle(
                                    circleRadius, circleRadius, circleHoleRadius,
                                    holePaint);
                        }
                    }
                }

                if (circleBitmap != null) {
                    // Entries with a note use the bitmap whose centre is filled with holePaint.
                    if (e.getTemperatureData().isHasNote()) {
                        // Subtracting the radius places the bitmap's centre on the data point.
                        c.drawBitmap(holeBitmap,
                                mCirclesBuffer[0] - circleRadius,
                                mCirclesBuffer[1] - circleRadius, mRenderPaint);
                    } else {
                        c.drawBitmap(circleBitmap,
                                mCirclesBuffer[0] - circleRadius,
                                mCirclesBuffer[1] - circleRadius, mRenderPaint);
                    }
                }
            }
        }
    }

    @Override
    protected void drawLinear(Canvas c, ILineDataSet dataSet) {


        int entryCount = dataSet.getEntryCount();

        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

        float phaseY = mAnimator.getPhaseY();

        mRenderPaint.setStyle(Paint.Style.STROKE);

        mXBounds.set(mChart, dataSet);

        // Grows when the buffer is shorter than entryCount * 4 floats, then allocates twice that:
        // 10 entries need 40 floats and get 80.
        if (this.mLineBuffer.length < Math.max(entryCount * 2, 2) * 2)
            this.mLineBuffer = new float[Math.max(entryCount * 2, 2) * 4];


        Entry e1 = dataSet.getEntryForIndex(mXBounds.min);

        if (e1 != null) {
            // The session is seeded from the entry before the first visible one, or entry 0, so
            // the first segment is judged against its predecessor.
            sessionStartTime = ((TemperatureEntry) dataSet.getEntryForIndex(mXBounds.min == 0 ? 0 : (mXBounds.min - 1)))
                    .getTemperatureData().getSessionStartTime();
            int j = 0;
            for (int x = mXBounds.min; x <= mXBounds.range + mXBounds.min; x++) {

                // e1 is the previous entry; at index 0 both ends are entry 0, giving a zero-length
                // segment.
                e1 = dataSet.getEntryForIndex(x == 0 ? 0 : (x - 1));
                Entry e2 = dataSet.getEntryForIndex(x);

                if (e1 == null || e2 == null) continue;

                // A change of session skips this segment and records the new session, so the next
                // segment starts inside it.
                if (!((TemperatureEntry) e2).getTemperatureData().getSessionStartTime().equals(sessionStartTime)) {
                    sessionStartTime = ((TemperatureEntry) e2).getTemperatureData().getSessionStartTime();
                } else {
                    mLineBuffer[j++] = e1.getX();
                    mLineBuffer[j++] = e1.getY() * phaseY;

                    mLineBuffer[j++] = e2.getX();
                    mLineBuffer[j++] = e2.getY() * phaseY;
                }
            }

            if (j > 0) {
                // The whole buffer is converted, but only the first j floats, that is j / 4
                // segments, are drawn.
                trans.pointValuesToPixel(mLineBuffer);

                final int size = j;

                mRenderPaint.setColor(dataSet.getColor());

                c.drawLines(mLineBuffer, 0, size, mRenderPaint);
            }
        }
        // Clears any path effect left on the shared paint before other drawing uses it.
        mRenderPaint.setPathEffect(null);
    }
}
