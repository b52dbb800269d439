package com.ixmeria.temppal;

/**
 * The styleable attribute sets of the app's custom views.
 */
public class ViewAttributes {
    public static class TemperatureViewStyleable {
        /** Index 0: the text colour. */
        public static final int[] TemperatureView = R.styleable.TemperatureView;
    }
}
