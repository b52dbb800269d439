package com.ixmeria.temppal.a0_not_in_doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brivelor.cloud.core.User;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.service.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J1/J2: the launcher makes sure this reader's cloud account exists, then opens the quick start
 * guide unless it was skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void firstStartCreatesTheReaderAccountAndShowsTheQuickStart() throws Exception {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Backends.waitFor(() -> splash.get().isFinishing());

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(QuickStartActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.getReaderUserId().isEmpty());
        User reader = User.loginWithToken(prefs.getReaderUserToken());
        assertEquals(prefs.getReaderUserId(), reader.getID());
        splash.destroy();
    }
}
