/*
 * The size helpers read the display metrics of the given context's resources, so their values
 * follow that context's current configuration, and width and height swap when the device rotates.
 * setupUI walks a view tree and installs a touch listener on each view that is not a text field.
 */
package com.ixmeria.temppal.event;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Screen sizes in pixels, and hiding the keyboard.
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The side of the square 3 x 3 menu: the shorter screen side. */
    public static int getMenuSize(Context context) {
        // For example, a 1080 x 1920 screen gives 1080 in both portrait and landscape.
        return Math.min(getScreenWidth(context), getScreenHeight(context));
    }

    public static int dpToPx(Context context, int dp) {
        // For example, 16 dp at density 2.75 is 44.0, which rounds to 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Touching anything but a text field under view hides the keyboard.
     */
    public static void setupUI(final Activity activity, View view) {
        if (!(view instanceof EditText)) {
            // Replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View focus = activity.getCurrentFocus();
                    if (focus != null) {
                        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                    // Returning false leaves the touch unconsumed, so clicks and scrolling on the
                    // view still work.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            // Containers are walked recursively, so one call on the root covers the whole layout;
            // views added later get no listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
