package com.ixmeria.temppal.view.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Canvas that keeps the line segments (x1, y1, x2, y2), the bitmaps (with their left edge) and the
 * paths (their bounds, by paint colour) drawn on it.
 */
public class RecordingCanvas extends Canvas {
    public final List<float[]> segments = new ArrayList<>();
    public final List<Bitmap> bitmaps = new ArrayList<>();
    public final List<Float> bitmapLefts = new ArrayList<>();
    public final List<RectF> paths = new ArrayList<>();
    public final List<Integer> pathColors = new ArrayList<>();

    public RecordingCanvas() {
        super(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void drawLines(float[] pts, int offset, int count, Paint paint) {
        for (int i = offset; i + 3 < offset + count; i += 4) {
            segments.add(new float[]{pts[i], pts[i + 1], pts[i + 2], pts[i + 3]});
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        bitmaps.add(bitmap);
        bitmapLefts.add(left);
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        paths.add(bounds);
        pathColors.add(paint.getColor());
    }

    /** the left edges of the paths drawn in the colour */
    public List<Float> pathLefts(int color) {
        List<Float> lefts = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (pathColors.get(i) == color) {
                lefts.add(paths.get(i).left);
            }
        }
        return lefts;
    }

    /** whether a drawn segment joins the two pixel x positions (either way round) */
    public boolean joins(float x1, float x2) {
        for (float[] s : segments) {
            if (Math.abs(s[0] - x1) < 0.5f && Math.abs(s[2] - x2) < 0.5f
                    || Math.abs(s[0] - x2) < 0.5f && Math.abs(s[2] - x1) < 0.5f) {
                return true;
            }
        }
        return false;
    }
}
