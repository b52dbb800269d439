/*
 * Turns an x-axis value into the record time of the entry with that x, formatted as hours, minutes
 * and seconds. The value is rounded to an integer first, and an empty string is returned for an
 * empty list, a negative value or one past the last entry's x. A value that matches no entry also
 * gives an empty string.
 */
package com.ixmeria.temppal.view.chart.reader_account;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.ixmeria.temppal.event.DateFormatCache;

import java.util.ArrayList;

public class TimeAxisFormatter implements AxisValueFormatter {

    private ArrayList<TemperatureEntry> entries;

    TimeAxisFormatter(ArrayList<TemperatureEntry> entries) {
        this.entries = entries;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        if (entries.size() == 0) {
            return "";
        }

        // Compares with the last entry's x: 12.6 rounds to 13, and a last x of 12 gives an empty
        // label.
        if (entries.get(entries.size() - 1).getX() < Math.round(value)) {
            return "";
        }
        if (Math.round(value) < 0) {
            return "";
        } else {
            return formatTimeAt(Math.round(value));
        }
    }

    private String formatTimeAt(int value) {
        // Linear scan; the first entry whose rounded x equals the value wins.
        for (TemperatureEntry entry : entries) {
            if (Math.round(entry.getX()) == value) {
                return DateFormatCache.INSTANCE.
                        formatDate("HH:mm:ss", entry.getTemperatureData().getRecordTime());
            }
        }
        return "";
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }

}
