/*
 * Builds a ReaderAccountChartView for a Celsius user and feeds it readings made by the reading
 * helper, using the call order of ChartPagerView. It then measures and lays out the inner chart at
 * 1000 x 800. The tests draw onto a RecordingCanvas and check the data set, the y-axis range and
 * limit lines, the segments between pixel positions from px, the circle bitmaps found by their
 * left edge, and the labels from TimeAxisFormatter.
 */
package com.ixmeria.temppal.view.chart.reader_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.view.ReaderAccountChartView;
import com.ixmeria.temppal.view.chart.RecordingCanvas;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A day's readings in the temperature chart, filled through ReaderAccountChartView as
 * ChartPagerView does, and the drawing rules of CircleLineRenderer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderAccountLineChartTest {
    private static final DateTime SESSION_A = new DateTime(2024, 3, 5, 10, 0);
    /**
     * Both sessions fall on the same day, four hours apart.
     */
    private static final DateTime SESSION_B = new DateTime(2024, 3, 5, 14, 0);
    private final Context context = RuntimeEnvironment.getApplication();
    private RealmKiiUser user;

    @Before
    public void setUpUser() {
        user = new RealmKiiUser();
        user.setLoginName("amy");
        user.setUserPreferDegree(AppPreferences.TemperatureUnit.Celsius);
    }

    /**
     * The record time is the session start plus the given minutes, so SESSION_A with minute 1 is
     * 10:01.
     */
    private static RealmTemperatureData reading(DateTime session, int minute, double temp, boolean note) {
        RealmTemperatureData data = new RealmTemperatureData();
        data.setSessionStartTime(session.toDate());
        data.setRecordTime(session.plusMinutes(minute).toDate());
        data.setTempInCentigrade(temp);
        data.setHasNote(note);
        return data;
    }

    /** The day as ChartPagerView.loadChartData shows it, the chart laid out at 1000 x 800. */
    private ReaderAccountLineChart showDay(RealmTemperatureData... readings) {
        ReaderAccountChartView view = new ReaderAccountChartView(context);
        view.setKiiUser(user);
        view.setRealmTemperatureDatas(Arrays.asList(readings));
        // The limits are read from the user in the preferred degree; in the first test they come
        // out as 38.5 and 35.5.
        view.setLimitLines(user.isHighTempAlertEnable(), (float) user.getHighTempInPreferDegree(),
                user.isLowTempAlertEnable(), (float) user.getLowTempInPreferDegree());
        view.clearChart();
        view.reloadData();
        // The chart is the child view with id chart inside the view.
        ReaderAccountLineChart chart = (ReaderAccountLineChart) view.findViewById(R.id.chart);
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1000, 800);
        return chart;
    }

    private static float px(ReaderAccountLineChart chart, float x) {
        float[] pts = {x, 0f};
        chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(pts);
        return pts[0];
    }

    @Test
    public void showsTheDaysReadingsWithTheUsersAlertThresholds() {
        user.setHighTempAlertEnable(true);
        user.setHighTempInCentigrade(38.5);
        user.setLowTempAlertEnable(true);
        user.setLowTempInCentigrade(35.5);

        // Entries take their index as x, so the third reading sits at x 2.
        ReaderAccountLineChart chart = showDay(reading(SESSION_A, 0, 36.5, false),
                reading(SESSION_A, 1, 37.0, false), reading(SESSION_A, 2, 38.9, false));
        chart.draw(new RecordingCanvas());

        ILineDataSet readings = chart.getData().getDataSetByIndex(0);
        assertEquals(3, readings.getEntryCount());
        assertEquals(2f, readings.getEntryForIndex(2).getX(), 0f);
        assertEquals(38.9f, readings.getEntryForIndex(2).getY(), 0.001f);
        YAxis axis = chart.getAxisLeft();
        // The axis spans 25 to 45 even though the readings stay between 36.5 and 38.9.
        assertEquals(25f, axis.getAxisMinimum(), 0f);
        assertEquals(45f, axis.getAxisMaximum(), 0f);
        List<LimitLine> alerts = axis.getLimitLines();
        assertEquals(2, alerts.size());
        // The high limit line comes first, in red, and the low limit line comes second, in blue.
        assertEquals(38.5f, alerts.get(0).getLimit(), 0f);
        assertEquals(ContextCompat.getColor(context, R.color.alert_red), alerts.get(0).getLineColor());
        assertEquals(35.5f, alerts.get(1).getLimit(), 0f);
        assertEquals(ContextCompat.getColor(context, R.color.alert_blue), alerts.get(1).getLineColor());
    }

    @Test
    public void aGapBetweenSessionsBreaksTheLine() {
        // Two readings per session give x values 0 to 3, and the session change lies between x 1
        // and x 2.
        ReaderAccountLineChart chart = showDay(reading(SESSION_A, 0, 36.5, false), reading(SESSION_A, 1, 36.6, false),
                reading(SESSION_B, 0, 36.8, false), reading(SESSION_B, 1, 36.9, false));
        RecordingCanvas canvas = new RecordingCanvas();
        chart.draw(canvas);

        assertTrue(canvas.joins(px(chart, 0), px(chart, 1)));
        // Readings 1 and 2 belong to different sessions, so no segment joins them.
        assertFalse(canvas.joins(px(chart, 1), px(chart, 2)));
        assertTrue(canvas.joins(px(chart, 2), px(chart, 3)));
    }

    @Test
    public void aReadingWithANoteGetsTheFilledCircle() {
        ReaderAccountLineChart chart = showDay(reading(SESSION_A, 0, 36.5, false),
                reading(SESSION_A, 1, 36.6, true), reading(SESSION_A, 2, 36.7, false));
        RecordingCanvas canvas = new RecordingCanvas();
        chart.draw(canvas);

        float radius = chart.getData().getDataSetByIndex(0).getCircleRadius();
        // Circles are drawn as bitmaps whose left edge is the pixel x minus the circle radius.
        Bitmap plain = circleAt(canvas, px(chart, 0) - radius);
        // Readings without a note share one bitmap object; the reading with a note, at x 1, gets a
        // different one.
        assertSame(plain, circleAt(canvas, px(chart, 2) - radius));
        assertNotSame(plain, circleAt(canvas, px(chart, 1) - radius));
    }

    private static Bitmap circleAt(RecordingCanvas canvas, float left) {
        for (int i = 0; i < canvas.bitmaps.size(); i++) {
            // A bitmap matches when its left edge is within half a pixel; if none matches, the
            // test fails with the position in the message.
            if (Math.abs(canvas.bitmapLefts.get(i) - left) < 0.5f) return canvas.bitmaps.get(i);
        }
        throw new AssertionError("no circle drawn at " + left);
    }

    @Test
    public void timeLabelsComeFromTheReadingAtTheRoundedX() {
        ArrayList<TemperatureEntry> entries = new ArrayList<>();
        entries.add(new TemperatureEntry(0, reading(SESSION_A, 0, 36.5, false), user));
        entries.add(new TemperatureEntry(1, reading(SESSION_A, 1, 36.6, false), user));
        TimeAxisFormatter formatter = new TimeAxisFormatter(entries);

        // 0.6 rounds to 1, so the label is the record time of the second reading, 10:01:00.
        assertEquals("10:01:00", formatter.getFormattedValue(0.6f, null));
        // No entry sits at x 2, so the label is empty.
        assertEquals("", formatter.getFormattedValue(2f, null));
    }
}
