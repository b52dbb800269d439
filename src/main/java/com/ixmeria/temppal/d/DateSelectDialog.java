/*
 * Date picker dialog that can be built from a Joda DateTime and keeps that DateTime for the caller
 * to read back.
 */
package com.ixmeria.temppal.d;

import android.app.DatePickerDialog;
import android.content.Context;

import org.joda.time.DateTime;

public class DateSelectDialog extends DatePickerDialog {

    private DateTime date;

    /**
     * Returns only what a constructor or setDateTime stored, not what is currently selected in the
     * picker.
     */
    public DateTime getDate() {
        return date;
    }

    public void setDateTime(DateTime date) {
        this.date = date;
    }

    public DateSelectDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, listener, year, month, day);
    }

    public DateSelectDialog(Context context, OnDateSetListener listener, DateTime date) {
        // Joda months run from 1 to 12 while the picker's month is zero-based, so March 15 is
        // passed as month 2, day 15.
        this(context, listener, date.getYear(),
                date.getMonthOfYear() - 1, date.getDayOfMonth());
        this.date = date;
    }
}
