/*
 * Dialog preference built like the day picker but with 41 positions, 0 to 40, labeled from an
 * alert string array. The stored index also sets tempThreshold to 45.0 minus half the index. It is
 * recomputed whenever setValue runs and whenever the dialog is bound.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.ixmeria.temppal.R;

public class NumberPickerPreference extends DialogPreference {

    private Context context;
    private int value;
    private NumberPicker picker;
    private double tempThreshold;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateDialogView() {

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER;
        picker = new NumberPicker(getContext());
        picker.setLayoutParams(lParams);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setMinValue(0);
        // Forty-one positions; the label array needs at least 41 entries, because NumberPicker
        // rejects fewer labels than positions.
        picker.setMaxValue(40);
        String[] strs = context.getResources().getStringArray(R.array.alert_pref_number_picker_value);
        picker.setDisplayedValues(strs);
        picker.setWrapSelectorWheel(false);
        picker.setValue(getValue());

        // Index 0 gives 45.0 and each step lowers it by 0.5, so index 6 gives 42.0 and index 40
        // gives 25.0.
        tempThreshold = 45.0 - getValue() * 0.5;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            picker.clearFocus();
            // Read after clearFocus so any pending input in the picker is applied first.
            int newValue = picker.getValue();
            // The change listener runs first, and the value is persisted only if the listener
            // accepts it.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restores the persisted int, or 0 if there is none, or else uses the XML default read by
        // onGetDefaultValue.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    /**
     * Stores and persists the index, then derives tempThreshold the same way onBindDialogView
     * does, so 10 gives 40.0.
     */
    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
        tempThreshold = 45.0 - value * 0.5;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Usable only once onCreateDialogView has created the picker; the next bind replaces these
     * labels.
     */
    public void setDisplayedValues(String[] trends) {
        picker.setDisplayedValues(trends);
    }
}
