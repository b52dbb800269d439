/* stand-in for MPAndroidChart 3.x ChartTouchListener, written from the app's callers: gesture kinds and the last one seen. */
package com.github.mikephil.charting.listener;

import android.view.GestureDetector;
import android.view.View;

public abstract class ChartTouchListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener {

    public enum ChartGesture { NONE, DRAG, SINGLE_TAP, LONG_PRESS, FLING }

    protected ChartGesture mLastGesture = ChartGesture.NONE;
}
