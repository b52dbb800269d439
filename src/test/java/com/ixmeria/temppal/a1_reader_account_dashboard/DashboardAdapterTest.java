/*
 * One Robolectric test stores a user, opens the dashboard and taps the temperature view on the
 * first card. It then checks two things: the unit stored for that user in Realm, and the unit
 * label the card shows after redrawing.
 */
package com.ixmeria.temppal.a1_reader_account_dashboard;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Tapping a card's temperature switches that user between °C and °F and stores the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardAdapterTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void temperatureTapStoresTheOtherUnit() {
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName("cara");
        user.setDisplayName("Cara");
        RealmDataStore.INSTANCE.saveUser(user);
        ActivityController<ReaderAccountDashboardActivity> dashboard =
                Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup().visible();
        // Idling the main looper lets the list lay out its rows, so getChildAt(0) returns a card
        // rather than null.
        shadowOf(Looper.getMainLooper()).idle();

        View card = ((RecyclerView) dashboard.get().findViewById(R.id.list_view)).getChildAt(0);
        card.findViewById(R.id.temp_view).performClick();
        // The tap's handling may post work to the main thread, so the looper is idled again before
        // the stored unit is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Fahrenheit after a single tap means the user starts out in Celsius and one tap changes
        // to the other unit.
        assertEquals(AppPreferences.TemperatureUnit.Fahrenheit,
                RealmDataStore.INSTANCE.getUserByLoginName("cara").getUserPreferDegree());
        // The card is fetched again because the adapter may rebind or replace the row after the
        // change, and the old view could still show the earlier label.
        card = ((RecyclerView) dashboard.get().findViewById(R.id.list_view)).getChildAt(0);
        assertEquals(dashboard.get().getString(R.string.GLOBAL_FAHRENHEIT_UNIT),
                ((TextView) card.findViewById(R.id.highest_temp_unit)).getText().toString());
        dashboard.pause().stop().destroy();
    }
}
