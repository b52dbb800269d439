/*
 * Creates the BbtLineChart directly for a Celsius user, with a listener that collects every
 * selected entry. It fills the chart with one entry per day counted from a fixed Friday, lays it
 * out at 1000 x 800 and draws it onto a RecordingCanvas. The checks read the chart data and axes,
 * turn x values into pixels with px to look up the recorded segments and paths, and call the date
 * and temperature formatters directly.
 */
package com.ixmeria.temppal.view.chart.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.view.chart.RecordingCanvas;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The BBT chart filled as BbtActivity.drawChart does, its line rule and its axis labels.
 */
@RunWith(RobolectricTestRunner.class)
public class BbtLineChartTest {
    /**
     * Friday 29 September 2017; day i is this date plus i days.
     */
    private static final DateTime START = new DateTime(2017, 9, 29, 0, 0);
    private RealmKiiUser user;
    private BbtLineChart chart;
    /**
     * JUnit builds a new instance for each test, so this list starts empty in each one.
     */
    private final List<BbtEntry> selected = new ArrayList<>();

    @Before
    public void setUpChart() {
        user = new RealmKiiUser();
        user.setLoginName("amy");
        user.setUserPreferDegree(AppPreferences.TemperatureUnit.Celsius);
        chart = new BbtLineChart(RuntimeEnvironment.getApplication());
        chart.setRealmKiiUser(user);
        chart.setMainEntryChangedListener(new BbtLineChart.MainEntryChangedListener() {
            @Override
            public void onEntrySelected(BbtEntry entry) {
                selected.add(entry);
            }
        });
    }

    private BbtEntry day(int i, double temp) {
        String dateId = START.plusDays(i).toString("yyyy-MM-dd");
        // Each entry takes its day index as its x value.
        return new BbtEntry(new RealmBbtData.Builder(dateId, "amy", "06:00:00").tempInCentigrade(temp).build(), i, user);
    }

    /** Adds the days as BbtActivity.drawChart does, then lays the chart out at 1000 x 800 and draws it. */
    private RecordingCanvas show(double... temps) {
        for (int i = 0; i < temps.length; i++) {
            // The second argument is true only for the last day; the 91-day test shows this gives
            // one selection, at x 90.
            chart.addEntry(day(i, temps[i]), i == temps.length - 1);
        }
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1000, 800);
        RecordingCanvas canvas = new RecordingCanvas();
        chart.draw(canvas);
        return canvas;
    }

    private float px(float x) {
        float[] pts = {x, 0f};
        // The y value is ignored; only the x pixel is used.
        chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(pts);
        return pts[0];
    }

    @Test
    public void shows91DaysWithTheirBbtValues() {
        double[] temps = new double[91];
        // The values cycle from 36.0 to 36.9; day 89 gives 89 % 10 = 9, so its value is 36.9.
        for (int i = 0; i < temps.length; i++) temps[i] = 36.0 + (i % 10) * 0.1;
        show(temps);

        LineData data = chart.getData();
        assertEquals(91, data.getEntryCount());
        assertEquals(36.9f, data.getDataSetByIndex(0).getEntryForIndex(89).getY(), 0.001f);
        assertEquals(35.5f, chart.getAxisLeft().getAxisMinimum(), 0f);
        assertEquals(38f, chart.getAxisLeft().getAxisMaximum(), 0f);
        // Only 28 of the 91 days are in view at once.
        assertEquals(28f, chart.getHighestVisibleX() - chart.getLowestVisibleX(), 0.01f);
        assertEquals(1, selected.size());
        assertEquals(90f, selected.get(0).getX(), 0f);
    }

    @Test
    public void aDayWithoutAValueLeavesAGapInTheLine() {
        // A 0.0 value counts as no value, so day 1 has no segment to either of its neighbours.
        RecordingCanvas canvas = show(36.5, 0.0, 36.7, 36.6);

        assertFalse(canvas.joins(px(0), px(1)));
        assertFalse(canvas.joins(px(1), px(2)));
        assertTrue(canvas.joins(px(2), px(3)));
    }

    @Test
    public void aBurstOfTranslationsHighlightsOnce() {
        show(36.5, 36.6, 36.7, 36.6);
        for (int i = 0; i < 3; i++) {
            chart.getOnChartGestureListener().onChartTranslate(null, 1f, 0f);
        }
        // Idling the main looper for 300 ms lets delayed work from the three translations run. The
        // total of 2 is the selection made by show plus a single one for the whole burst.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(2, selected.size());
    }

    @Test
    public void aWeekEndsWithALineAtSaturday() {
        // Fri 29 Sep, Sat 30 Sep, Sun 1 Oct, Mon 2 Oct 2017
        RecordingCanvas canvas = show(36.5, 36.6, 36.7, 36.6);

        // Exactly one path is drawn in this paint colour, and its left edge is at day 1, Saturday
        // 30 September.
        assertEquals(Collections.singletonList(px(1)), canvas.pathLefts(0xffffa3b5));
    }

    @Test
    public void dateLabelsMarkSundaysAndMoveAMonthStartOffTheWeekend() {
        ArrayList<BbtEntry> days = new ArrayList<>();
        for (int i = 0; i < 5; i++) days.add(day(i, 36.5));
        BbtDateAxisFormatter formatter = new BbtDateAxisFormatter(days);

        // Fri 29 Sep, Sat 30 Sep, Sun 1 Oct, Mon 2 Oct, Tue 3 Oct 2017
        String[] expected = {"", "", "w1", "", "Oct."};
        for (int i = 0; i < expected.length; i++) {
            // Sunday 1 October gets "w1" and Tuesday 3 October gets the month label; the other
            // three days stay empty.
            assertEquals(expected[i], formatter.getFormattedValue(i, null));
        }
    }

    @Test
    public void temperatureLabelsHaveTwoDecimals() {
        // 36.5 is formatted with two decimals as "36.50".
        assertEquals("36.50", new TempValueFormatter().getFormattedValue(36.5f, null));
    }
}
