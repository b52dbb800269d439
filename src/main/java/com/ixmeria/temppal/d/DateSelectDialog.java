package com.ixmeria.temppal.d;

import android.app.DatePickerDialog;
import android.content.Context;

import org.a.a.b_2;

public class DateSelectDialog extends DatePickerDialog {

    private b_2 date;

    public b_2 getDate() {
        return date;
    }

    /**
     * Only stores the value. The date shown in the picker is not moved.
     */
    public void setDateTime(b_2 date) {
        this.date = date;
    }

    /**
     * This constructor leaves date null until setDateTime is called.
     */
    public DateSelectDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, listener, year, month, day);
    }

    public DateSelectDialog(Context context, OnDateSetListener listener, b_2 date) {
        // DatePickerDialog takes a zero-based month, so one is subtracted from XR().
        this(context, listener, date.getYear(),
                date.XR() - 1, date.getDayOfMonth());
        this.date = date;
    }
}
