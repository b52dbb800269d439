/*
 * Lets the user step a chart's time scale through six positions, from a 24-hour span to a live
 * view, using minus and plus buttons placed around a label. An index from 0 to 5 is the only
 * state. Each click moves the index, refreshLabel redraws the label and button states, and the
 * registered ModeListener receives the matching ScaleMode. setMode moves the index from code
 * without notifying the listener.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;

public class ReaderAccountChartScaleView extends LinearLayout {

    /**
     * Declaration order matches the index used by refreshLabel, modeForIndex and setMode: HR24 is
     * 0 and LIVE is 5.
     */
    public enum ScaleMode { HR24, HR12, HR8, HR4, HR2, LIVE }

    private TextView modeTextView;
    private ImageButton minusButton;
    private ImageButton addButton;
    /**
     * Starts at 5, so a new view shows the LIVE label with the plus button disabled.
     */
    private int scaleIndex = 5;
    private ModeListener listener;

    public interface ModeListener {
        void onModeChanged(ScaleMode mode);
    }

    public ReaderAccountChartScaleView(Context context) {
        super(context);
        init(context);
    }

    public ReaderAccountChartScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderAccountChartScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_chart_scale_view, this, true);
        modeTextView = (TextView) findViewById(R.id.scale_mode_text_view);
        minusButton = (ImageButton) findViewById(R.id.scale_minus_button);
        addButton = (ImageButton) findViewById(R.id.scale_add_button);
        // Runs before the click listeners are attached so the first label and button states match
        // the starting index.
        refreshLabel();

        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minus button is disabled at 0, so a click here cannot take the index below
                // the range.
                scaleIndex--;
                refreshLabel();
                listener.onModeChanged(modeForIndex(scaleIndex));
            }
        });
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleIndex++;
                refreshLabel();
                listener.onModeChanged(modeForIndex(scaleIndex));
            }
        });
    }

    private void refreshLabel() {
        switch(scaleIndex) {
            case 0: modeTextView.setText(R.string.SCALE_24HR); break;
            case 1: modeTextView.setText(R.string.SCALE_12HR); break;
            case 2: modeTextView.setText(R.string.SCALE_8HR); break;
            case 3: modeTextView.setText(R.string.SCALE_4HR); break;
            case 4: modeTextView.setText(R.string.SCALE_2HR); break;
            case 5: modeTextView.setText(R.string.SCALE_LIVE); break;
        }
        // Disabling the end buttons is what keeps scaleIndex within 0 to 5, since the click
        // handlers step it without a bounds check.
        minusButton.setEnabled(scaleIndex != 0);
        addButton.setEnabled(scaleIndex != 5);
    }

    private ScaleMode modeForIndex(int index) {
        switch(index) {
            case 0: return ScaleMode.HR24;
            case 1: return ScaleMode.HR12;
            case 2: return ScaleMode.HR8;
            case 3: return ScaleMode.HR4;
            case 4: return ScaleMode.HR2;
            case 5: return ScaleMode.LIVE;

        }
        // Reached only for an index outside 0 to 5, which falls back to LIVE.
        return ScaleMode.LIVE;
    }

    /**
     * Updates the index, label and buttons but never calls the listener, so the listener hears
     * only of user clicks.
     */
    public void setMode(ScaleMode mode) {
        switch(mode) {
            case HR24: scaleIndex = 0; break;
            case HR12: scaleIndex = 1; break;
            case HR8: scaleIndex = 2; break;
            case HR4: scaleIndex = 3; break;
            case HR2: scaleIndex = 4; break;
            case LIVE: scaleIndex = 5; break;
        }
        refreshLabel();
    }

    public void setListener(ModeListener listener) {
        this.listener = listener;
    }

}
