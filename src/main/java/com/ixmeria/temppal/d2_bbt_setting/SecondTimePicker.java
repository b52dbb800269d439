/*
 * Compound view of three NumberPickers for hour (0–23), minute and second (0–59), each shown as
 * two digits. The hour, minute and second fields mirror the pickers. When the user scrolls a
 * picker, its field is updated and notifyTimeChanged is called. Each setCurrent setter stores its
 * field, sets the picker and calls the listener. init inflates the layout, wires the pickers and
 * starts them at the current clock time while the no-op listener is installed.
 */
package com.ixmeria.temppal.d2_bbt_setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.ixmeria.temppal.R;

import java.util.Calendar;

public class SecondTimePicker extends FrameLayout {

    /**
     * Hold the shown time; the getters return these fields, not the pickers' values.
     */
    private int hour = 0;
    private int minute = 0;
    private int second = 0;

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker secondPicker;

    private OnTimeChangedListener timeChangedListener;
    /**
     * No-op default so that notifications never reach a null listener; init installs it before the
     * initial setters run.
     */
    private OnTimeChangedListener emptyListener = new OnTimeChangedListener() {

        @Override
        public void onTimeChanged(SecondTimePicker view, int hour, int minute, int seconds) {
        }

    };

    public interface OnTimeChangedListener {
        public void onTimeChanged(SecondTimePicker view, int hour, int minute, int seconds);
    }

    /**
     * The other two constructors delegate here, so init runs once per instance. formatter and
     * emptyListener are already assigned at that point, because field initializers run after super
     * and before the constructor body.
     */
    public SecondTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public SecondTimePicker(Context context) {
        this(context, (AttributeSet)null);
    }

    public SecondTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // Attaches the inflated layout to this view, which must contain the hourPicker,
        // minutePicker and secondPicker ids.
        LayoutInflater.from(this.getContext()).inflate(R.layout.second_time_picker, this, true);
        this.hourPicker = (NumberPicker)this.findViewById(R.id.hourPicker);
        this.minutePicker = (NumberPicker)this.findViewById(R.id.minutePicker);
        this.secondPicker = (NumberPicker)this.findViewById(R.id.secondPicker);

        // Hour picker: 0-23
        this.hourPicker.setMinValue(0);
        this.hourPicker.setMaxValue(23);
        // Hour, minute and second share one formatter, so 7 shows as 07.
        this.hourPicker.setFormatter(this.formatter);
        this.hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                SecondTimePicker.this.hour = newVal;
                SecondTimePicker.this.notifyTimeChanged();
            }

        });

        // Minute picker: 0-59
        this.minutePicker.setMinValue(0);
        this.minutePicker.setMaxValue(59);
        this.minutePicker.setFormatter(this.formatter);
        this.minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                SecondTimePicker.this.minute = newVal;
                SecondTimePicker.this.notifyTimeChanged();
            }

        });

        // Second picker: 0-59
        this.secondPicker.setMinValue(0);
        this.secondPicker.setMaxValue(59);
        this.secondPicker.setFormatter(this.formatter);
        this.secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                SecondTimePicker.this.second = newVal;
                SecondTimePicker.this.notifyTimeChanged();
            }

        });

        // Set calendar to current time
        Calendar cal = Calendar.getInstance();

        // Set time picker to current time
        this.setOnTimeChangedListener(this.emptyListener);
        // Each of these setters calls the listener, which is still the no-op one, so a listener
        // set later sees no startup calls.
        this.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        this.setCurrentMinute(cal.get(Calendar.MINUTE));
        this.setCurrentSecond(cal.get(Calendar.SECOND));

        // Propagate a disabled state to the pickers
        if (!this.isEnabled()) {
            this.setEnabled(false);
        }

    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.timeChangedListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Forwards the state to all three pickers so that none of them can be scrolled while the
        // view is disabled.
        super.setEnabled(enabled);
        this.minutePicker.setEnabled(enabled);
        this.hourPicker.setEnabled(enabled);
        this.secondPicker.setEnabled(enabled);
    }

    private void notifyTimeChanged() {
        // Reports all three fields at once, so a listener always gets the full time even when only
        // one picker changed.
        this.timeChangedListener.onTimeChanged(this, this.getCurrentHour(), this.getCurrentMinute(), this.getCurrentSeconds());
    }

    public Integer getCurrentSeconds() {
        return second;
    }

    public Integer getCurrentHour() {
        return hour;
    }

    public Integer getCurrentMinute() {
        return this.minute;
    }

    /**
     * Stores the minute first so that the update method reports the new value to the listener.
     */
    public void setCurrentMinute(int minute) {
        this.minute = minute;
        this.updateMinutePicker();
    }

    public void setCurrentHour(int hour) {
        this.hour = hour;
        this.updateHourPicker();
    }

    /**
     * Takes an Integer, so a null argument throws on unboxing.
     */
    public void setCurrentSecond(Integer second) {
        this.second = second;
        this.updateSecondPicker();
    }

    public NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Zero-pads to two digits: 5 becomes 05, and 23 stays 23.
            return String.format("%02d", value);
        }
    };

    private void updateHourPicker() {
        // Sets the picker, then notifies the listener with all three fields, just as
        // notifyTimeChanged does.
        this.hourPicker.setValue(hour);
        this.timeChangedListener.onTimeChanged(this, this.getCurrentHour(), this.getCurrentMinute(), this.getCurrentSeconds());
    }

    private void updateMinutePicker() {
        this.minutePicker.setValue(minute);
        this.timeChangedListener.onTimeChanged(this, this.getCurrentHour(), this.getCurrentMinute(), this.getCurrentSeconds());
    }

    private void updateSecondPicker() {
        this.secondPicker.setValue(second);
        this.timeChangedListener.onTimeChanged(this, this.getCurrentHour(), this.getCurrentMinute(), this.getCurrentSeconds());
    }
}
