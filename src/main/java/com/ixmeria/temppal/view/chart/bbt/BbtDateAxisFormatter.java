package com.ixmeria.temppal.view.chart.bbt;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.ixmeria.temppal.event.DateFormatCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Returns "w" plus the week of the month on Sundays and a month abbreviation near the first of a
 * month. Every other value gets an empty label.
 */
public class BbtDateAxisFormatter implements AxisValueFormatter {

    private Calendar calendar;
    private ArrayList<BbtEntry> dataPoints;

    BbtDateAxisFormatter(ArrayList<BbtEntry> dataPoints) {
        calendar = Calendar.getInstance();
        this.dataPoints = dataPoints;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Values outside the list give an empty label. Fractional values are truncated, so 2.7
        // reads entry 2.
        if (dataPoints.size() - 1 < value || value < 0) {
            return "";
        }

        String dateId = dataPoints.get((int) value).getBbtData().getDateId();
        calendar.setTime(DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd").parseDateTime(dateId).toDate());
        // When the 1st falls on a Saturday, Sunday or Monday, the month label moves to the next
        // Tuesday, the 2nd to the 4th. For example, a Sunday 1st gives "w1", Monday blank, Tuesday
        // the month. No state is kept, so values may be asked for in any order, any number of times.
        if (calendar.get(Calendar.DAY_OF_MONTH) == 1 || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY
                && calendar.get(Calendar.DAY_OF_MONTH) <= 4)) {
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                return "w" + calendar.get(Calendar.WEEK_OF_MONTH);
            }
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                    calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                return "";
            }
            // The locale is fixed so the full month name is English before it is cut, e.g.
            // "September" becomes "Sep.".
            return String.format(Locale.US, "%tB", calendar).substring(0, 3) + ".";
        } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            return "w" + calendar.get(Calendar.WEEK_OF_MONTH);
        }

        return "";
    }

    @Override
    public int getDecimalDigits() { return 0; }
}
