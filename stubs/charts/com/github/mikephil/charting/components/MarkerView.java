/* stand-in for MPAndroidChart 3.x MarkerView, written from the app's callers: a layout drawn at a point by the chart. */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public abstract void refreshContent(Entry e, Highlight highlight);

    public abstract int getXOffset(float xpos);

    public abstract int getYOffset(float ypos);

    /** Draws the laid-out view with its top-left at the point plus the offsets. */
    public void draw(Canvas canvas, float posx, float posy) {
        float x = posx + getXOffset(posx);
        float y = posy + getYOffset(posy);
        canvas.translate(x, y);
        draw(canvas);
        canvas.translate(-x, -y);
    }
}
