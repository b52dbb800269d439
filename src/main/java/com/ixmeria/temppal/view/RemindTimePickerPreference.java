/*
 * Stores a reminder time of day as an hour:minute string. onSetInitialValue parses the saved or
 * default string into the hour and minute fields, and the TimePicker dialog opens at those fields.
 * A confirmed dialog reads them back and saves a new string if the change listener accepts it.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.ixmeria.temppal.R;

public class RemindTimePickerPreference extends DialogPreference{

    private String time;
    private int selectedHour = 0;;
    private int selectedMinute = 0;

    private TimePicker timePicker = null;

    public RemindTimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText(R.string.TIME_PICKER_PREF_DONE);
        setNegativeButtonText(R.string.TIME_PICKER_PREF_CANCEL);

    }

    /**
     * Splits on colons and parses the first part, so 07:30 gives 7; parseMinute reads the second
     * part and throws when there is none.
     */
    public int parseHour(String time) {
        String[] times = time.split(":");

        return Integer.parseInt(times[0]);
    }

    public int parseMinute(String time) {
        String[] times = time.split(":");

        return Integer.parseInt(times[1]);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        // Blocking descendant focus keeps the picker's inner fields from taking focus.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        return timePicker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // The fields are set on every bind, so the dialog opens at the last restored or confirmed
        // time.
        timePicker.setCurrentHour(selectedHour);
        timePicker.setCurrentMinute(selectedMinute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            selectedHour = timePicker.getCurrentHour();
            selectedMinute = timePicker.getCurrentMinute();

            // The numbers are joined without padding, so 9 and 5 become 9:5, which the parsers
            // read back as 9 and 5.
            time = String.valueOf(selectedHour) + ":" + String.valueOf(selectedMinute);

            // The fields already hold the new time even when the listener rejects it and nothing
            // is persisted.
            if (callChangeListener(time)) {
                persistString(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            if (defaultValue == null) {
                time = getPersistedString("00:00");
            }
            else {
                time = getPersistedString(defaultValue.toString());
            }
        }
        else {
            time = defaultValue.toString();
        }

        selectedHour = parseHour(time);
        selectedMinute = parseMinute(time);
    }
}
