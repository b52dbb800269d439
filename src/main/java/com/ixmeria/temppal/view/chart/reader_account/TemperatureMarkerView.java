/*
 * Marker view with fixed content, centred horizontally on the highlighted point and shifted
 * vertically by a set fraction of its own height.
 */
package com.ixmeria.temppal.view.chart.reader_account;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class TemperatureMarkerView extends MarkerView {

    private final float yOffsetFactor;

    public TemperatureMarkerView(Context context, int layoutResource, float yOffsetFactor) {
        super(context, layoutResource);
        this.yOffsetFactor = yOffsetFactor;
    }

    /**
     * Left empty, so the marker shows its layout unchanged for every entry.
     */
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
    }

    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // With height 40 and factor -1.2 the offset is -48, lifting the marker above the point;
        // the cast truncates toward zero.
        return (int) (getHeight() * yOffsetFactor);
    }

}
