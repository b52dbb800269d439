package com.ixmeria.temppal.view.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Canvas that keeps the line segments (x1, y1, x2, y2) and the bitmaps (with their left edge)
 * drawn on it.
 */
public class RecordingCanvas extends Canvas {
    public final List<float[]> segments = new ArrayList<>();
    public final List<Bitmap> bitmaps = new ArrayList<>();
    public final List<Float> bitmapLefts = new ArrayList<>();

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
