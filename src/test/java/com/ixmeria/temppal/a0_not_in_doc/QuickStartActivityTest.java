/*
 * Opens the quick start guide directly, ticks its skip box and presses start. It then reads the
 * skip flag back from the preferences and inspects the intent the guide started next.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.service.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The quick start guide stores the skip choice and goes on to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickStartActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void startWithSkipCheckedStoresTheSkipFlagAndOpensTheDashboard() {
        ActivityController<QuickStartActivity> guide = Robolectric.buildActivity(QuickStartActivity.class).setup();
        // The skip box is clicked before start, so its state is set when the button stores the
        // choice.
        guide.get().findViewById(R.id.quick_start_skip_checkbox).performClick();
        guide.get().findViewById(R.id.quick_start_button).performClick();

        assertTrue(new AppPreferences(RuntimeEnvironment.getApplication()).getSkipQuickStart());
        Intent next = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(ReaderAccountDashboardActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the guide closed itself after starting the dashboard.
        assertTrue(guide.get().isFinishing());
        // Pause, stop and destroy take the activity to the end of its lifecycle before the test
        // returns.
        guide.pause().stop().destroy();
    }
}
