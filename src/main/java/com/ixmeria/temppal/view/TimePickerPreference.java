/*
 * Stores a time of day with seconds as a string. onSetInitialValue parses the saved or default
 * value into hour, minute and second fields, and the SecondTimePicker dialog opens at those
 * fields. A confirmed dialog formats them with the pattern HH:mm:ss and saves the result if the
 * change listener accepts it. setTime only changes the fields the next dialog opens at.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.d2_bbt_setting.SecondTimePicker;
import com.ixmeria.temppal.event.DateFormatCache;

import org.joda.time.DateTime;

public class TimePickerPreference extends DialogPreference{

    private String time;
    /**
     * Hour 5 is used until onSetInitialValue or setTime replaces it.
     */
    private int selectedHour = 5;
    private int selectedMinute = 0;
    private int selectedSecond = 0;
    private SecondTimePicker timePicker = null;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText(R.string.TIME_PICKER_PREF_DONE);
        setNegativeButtonText(R.string.TIME_PICKER_PREF_CANCEL);

    }

    public int parseHour(String time) {
        String[] times = time.split(":");

        return Integer.parseInt(times[0]);
    }

    public int parseMinute(String time) {
        String[] times = time.split(":");

        return Integer.parseInt(times[1]);
    }

    /**
     * Needs at least three colon-separated parts; a string like 07:30 makes times[2] throw.
     */
    public int parseSecond(String time) {
        String[] times = time.split(":");

        return Integer.parseInt(times[2]);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new SecondTimePicker(getContext());

        return timePicker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        timePicker.setCurrentHour(selectedHour);
        timePicker.setCurrentMinute(selectedMinute);
        timePicker.setCurrentSecond(selectedSecond);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            selectedHour = timePicker.getCurrentHour();
            selectedMinute = timePicker.getCurrentMinute();
            selectedSecond = timePicker.getCurrentSeconds();
            // Today's date at the chosen time, with millis 0, is formatted so that only the time
            // shows. Under the usual date-pattern meaning, 7, 5 and 9 give 07:05:09, which the
            // parsers read back.
            time = DateFormatCache.INSTANCE.formatDate("HH:mm:ss", new DateTime().withTime(selectedHour, selectedMinute, selectedSecond, 0).toDate());

            if (callChangeListener( time )) {
                // When the listener rejects the value, the fields and the time field already hold
                // it, but nothing is persisted.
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
                // With no XML default, a missing saved value becomes midnight.
                time = getPersistedString("00:00:00");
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
        selectedSecond = parseSecond(time);
    }

    public String getTime () {
        // Null before onSetInitialValue runs; after that, the restored, default or last confirmed
        // string.
        return time;
    }

    public void setTime (String time) {
        // Neither the time field nor the stored value changes here.
        String[] times = time.split(":");

        selectedHour = Integer.parseInt(times[0]);
        selectedMinute = Integer.parseInt(times[1]);
        selectedSecond = Integer.parseInt(times[2]);
    }

}
