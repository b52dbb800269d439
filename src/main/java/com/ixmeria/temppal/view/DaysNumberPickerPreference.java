/*
 * Dialog preference that stores a day choice as an int index from 0 to 29. onCreateDialogView
 * builds a centered NumberPicker, and onBindDialogView sets its range and labels from a string
 * array and selects the stored value. A positive close saves the picked index through setValue,
 * which also persists it.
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

public class DaysNumberPickerPreference extends DialogPreference {

    private Context context;
    private int value;
    private NumberPicker picker;

    public DaysNumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DaysNumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER;
        picker = new NumberPicker(getContext());
        picker.setLayoutParams(lParams);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the value
        // changes only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setMinValue(0);
        // Thirty positions, 0 to 29; the label array needs at least thirty entries, because
        // NumberPicker rejects fewer labels than positions.
        picker.setMaxValue(29);
        String[] strs = context.getResources().getStringArray(R.array.remind_day_number_picker_value);
        picker.setDisplayedValues(strs);
        picker.setWrapSelectorWheel(false);
        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus first lets the picker finish any pending input before its value is
            // read.
            picker.clearFocus();
            int newValue = picker.getValue();
            // The value is saved only if the listener accepts it.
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
        // On restore this reads the persisted int, or 0 if there is none. Otherwise it uses the
        // default parsed by onGetDefaultValue, which is 0 when the XML gives none.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
    }

    public int getValue() {
        return this.value;
    }

    /**
     * The picker exists only after onCreateDialogView, and onBindDialogView replaces these labels
     * each time the dialog opens.
     */
    public void setDisplayedValues(String[] trends) {
        picker.setDisplayedValues(trends);
    }
}
