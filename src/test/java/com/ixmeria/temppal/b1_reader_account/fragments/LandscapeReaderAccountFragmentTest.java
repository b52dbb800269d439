/*
 * Runs the reader account screen in landscape, where a view pager holds an image page with the
 * latest reading and a chart page, reusing the portrait test's helpers for users, readings and
 * opening the screen. One test checks both pages and switches to the chart with the second tab
 * button. Another opens the screen in portrait, turns it sideways and back on the same controller,
 * and checks that each layout shows its views.
 */
package com.ixmeria.temppal.b1_reader_account.fragments;

import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.TODAY;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.open;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.reading;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b1_reader_account.ReaderAccountActivity;
import com.ixmeria.temppal.b1_reader_account.pager.ChartPagerView;
import com.ixmeria.temppal.b1_reader_account.pager.ImagePagerView;
import com.ixmeria.temppal.view.chart.reader_account.ReaderAccountLineChart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Turned sideways, the user's screen shows the latest reading as a big number, and the
 * chart on its second tab; it turns both ways while open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LandscapeReaderAccountFragmentTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Finds a page by its view class rather than by child index, failing the test with the class
     * name when none is present.
     */
    private static <T extends View> T page(ViewPager pager, Class<T> type) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) return type.cast(pager.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Searches only within the given page, because both pages have a current_temperature view.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLatestNumberThenTheChartPage() {
        user("anna");
        reading("anna", TODAY.plusMinutes(1), 36.5);
        reading("anna", TODAY.plusMinutes(2), 37.25);
        ActivityController<ReaderAccountActivity> screen = open("anna");
        ViewPager pager = (ViewPager) screen.get().findViewById(R.id.viewpager_home);

        ImagePagerView image = page(pager, ImagePagerView.class);
        assertEquals("37.25", text(image, R.id.current_temperature));
        assertEquals("Anna", text(image, R.id.account_user_name_textview));
        // Unlike the portrait readout, this time has no trailing space.
        assertEquals("00:02:00", text(image, R.id.image_layout_time_textview));

        // The chart tab is the second child of the button row.
        Button chartTab = (Button) ((ViewGroup) screen.get().findViewById(R.id.pager_buttons)).getChildAt(1);
        assertEquals("Chart", chartTab.getText().toString());
        chartTab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the pager shows item 1, the chart page.
        assertEquals(1, pager.getCurrentItem());
        ChartPagerView chart = page(pager, ChartPagerView.class);
        assertEquals("Anna", text(chart, R.id.chart_user_name_textview));
        // The chart page plots both of today's readings.
        assertEquals(2, ((ReaderAccountLineChart) chart.findViewById(R.id.chart)).getData().getDataSetByIndex(0).getEntryCount());
        assertEquals("37.25", text(chart, R.id.current_temperature));
        screen.pause().stop().destroy();
    }

    /**
     * The method's own qualifier overrides the class-wide landscape one, so the screen opens
     * upright.
     */
    @Test
    @Config(qualifiers = "port")
    public void turnsFromUprightToSidewaysAndBack() {
        user("anna");
        reading("anna", TODAY.plusMinutes(1), 36.5);
        ActivityController<ReaderAccountActivity> screen = open("anna");
        // "+land" changes only the orientation; configurationChange() then applies the new
        // configuration to the activity and visible() attaches its views.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange().visible();
        ViewPager pager = (ViewPager) screen.get().findViewById(R.id.viewpager_home);
        assertEquals("36.50", text(page(pager, ImagePagerView.class), R.id.current_temperature));

        RuntimeEnvironment.setQualifiers("+port");
        screen.configurationChange().visible();
        // Back upright, the layout has the reader_account_chart view again.
        assertNotNull(screen.get().findViewById(R.id.reader_account_chart));
        screen.pause().stop().destroy();
    }
}
