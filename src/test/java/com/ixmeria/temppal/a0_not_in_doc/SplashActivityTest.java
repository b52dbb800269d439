/*
 * Robolectric tests that run the launcher until it finishes and then check which screen it starts
 * next. Each test polls until the activity reports isFinishing, then reads the next started intent
 * from its shadow. The first test expects the quick start guide, and checks that the stored reader
 * id and token belong to one cloud account. The second runs the launcher twice, setting the skip
 * flag and storing two users in between. It then builds the dashboard from the forwarded intent
 * and reads the card names.
 */
package com.ixmeria.temppal.a0_not_in_doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brivelor.cloud.core.User;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The launcher makes sure this reader's cloud account exists, then opens the quick start
 * guide unless it was skipped, else the dashboard with one card per stored user.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * JUnit runs this once before any test in the class, so both tests share whatever
     * Backends.start prepares.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void firstStartCreatesTheReaderAccountAndShowsTheQuickStart() throws Exception {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The launcher decides where to go asynchronously, so waiting until it is finishing keeps
        // getNextStartedActivity from being read before any intent exists.
        Backends.waitFor(() -> splash.get().isFinishing());

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(QuickStartActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.getReaderUserId().isEmpty());
        // A non-empty id alone proves little; logging in with the stored token and comparing ids
        // shows that the id and the token name the same cloud account.
        User reader = User.loginWithToken(prefs.getReaderUserToken());
        assertEquals(prefs.getReaderUserId(), reader.getID());
        splash.destroy();
    }

    @Test
    public void secondStartWithSkipSetShowsTheDashboardWithTheStoredUsersCards() throws Exception {
        final ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        // The first full run creates the reader account, so the second run starts with an account
        // that already exists.
        Backends.waitFor(() -> first.get().isFinishing());
        first.destroy();
        // Logging out clears the current cloud user, so the later check against
        // User.getCurrentUser shows that the second launch logged the reader in again by itself.
        User.logOut();
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setSkipQuickStart(true);
        for (String name : new String[]{"Anna", "Ben"}) {
            RealmKiiUser user = new RealmKiiUser();
            // Each login name is the lowercase display name, for example anna for Anna; the cards
            // are expected to show the display names.
            user.setLoginName(name.toLowerCase());
            user.setDisplayName(name);
            RealmDataStore.INSTANCE.saveUser(user);
        }

        final ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class).setup();
        Backends.waitFor(() -> second.get().isFinishing());
        Intent next = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(ReaderAccountDashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(prefs.getReaderUserId(), User.getCurrentUser().getID());

        // The dashboard is built from the intent the launcher started, so it sees the same extras
        // the launcher sent.
        ActivityController<ReaderAccountDashboardActivity> dashboard =
                Robolectric.buildActivity(ReaderAccountDashboardActivity.class, next).setup().visible();
        // Idling the main looper lets the RecyclerView lay out its rows; before that getChildCount
        // can still be zero.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) dashboard.get().findViewById(R.id.list_view);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            cards.add(((TextView) list.getChildAt(i).findViewById(R.id.user_account)).getText().toString());
        }
        // Sorting the names makes the check independent of the order in which the dashboard places
        // the cards.
        Collections.sort(cards);
        assertEquals(Arrays.asList("Anna", "Ben"), cards);
        second.destroy();
        dashboard.pause().stop().destroy();
    }
}
