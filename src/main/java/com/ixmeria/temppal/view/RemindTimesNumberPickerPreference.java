/*
 * Lets the user pick one of four positions, 0 to 3, in a NumberPicker centred in a FrameLayout
 * dialog; the labels come from a string array resource. The chosen index is kept in the value
 * field and persisted as an int by setValue. Both the initial setup and a confirmed dialog go
 * through setValue.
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

public class RemindTimesNumberPickerPreference extends DialogPreference{

    private int value;
    /**
     * Kept for the resource lookup in onBindDialogView.
     */
    private Context context;
    private NumberPicker picker;

    public RemindTimesNumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RemindTimesNumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Wrap-content size with centre gravity keeps the picker in the middle of the dialog.
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());

        picker.setLayoutParams(params);

        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        picker.setMinValue(0);
        // NumberPicker needs the displayed array to have at least as many entries as this range
        // holds, here four.
        picker.setMaxValue(3);

        String[] displayedNumbers = context.getResources().getStringArray(R.array.remind_times_number_picker_value);

        picker.setDisplayedValues(displayedNumbers);
        // Without wrapping, scrolling stops at 0 and at 3.
        picker.setWrapSelectorWheel(false);

        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            picker.clearFocus();
            int newValue = picker.getValue();
            // Its result is not checked: the new value is saved either way.
            callChangeListener(newValue);
            setValue(newValue);
        }

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored value falls back to 0 when nothing is persisted. Otherwise the XML default is
        // saved straight away, and that default is itself 0 when the attribute has no integer.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
    }

    public int getValue() {
        return this.value;
    }

    public void setDisplayedValues(String[] displayedNumbers) {
        // Acts on the picker of the current dialog; the next bind replaces these labels again.
        picker.setDisplayedValues(displayedNumbers);
    }
}
