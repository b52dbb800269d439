/*
 * Drives the BBT history screen, opened from the BBT screen's history button, and reads back its
 * rows. saveUserWithBbtValues stores a user with one value per listed day at the BBT time. rows
 * lays out the RecyclerView and joins each row's three texts. pick sets a date through the picker
 * dialog that a button opens. The test checks the default list, then narrows the range with both
 * buttons and checks again; the BbtActivity stays alive while the history is open and is torn down
 * last.
 */
package com.ixmeria.temppal.d4_bbt_history_data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.bbt.BbtActivity;
import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.RealmDataStore;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The BBT history opened from the BBT screen lists the user's values at the BBT time within
 * the chosen date range, newest first, leaving out days without a value.
 */
@RunWith(RobolectricTestRunner.class)
public class BbtHistoryDataActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Stores a new user under a random login so tests sharing the store do not collide, then one
     * value per pair: index 0 is days before now, index 1 the Celsius reading. Each record is
     * keyed by its yyyy-MM-dd day and carries bbtTime as its time; for example {8, 0} saves a 0
     * reading eight days back.
     */
    static String saveUserWithBbtValues(String bbtTime, double[][] daysAgoAndCelsius) {
        String login = "bbt-" + UUID.randomUUID();
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName(login);
        user.setBbtTime(bbtTime);
        RealmDataStore.INSTANCE.saveUser(user);
        for (double[] value : daysAgoAndCelsius) {
            DateTime day = new DateTime().minusDays((int) value[0]);
            RealmDataStore.INSTANCE.saveBbtData(new RealmBbtData.Builder(day.toString("yyyy-MM-dd"), login, bbtTime)
                    .date(day.toDate()).tempInCentigrade(value[1]).editable(true).build());
        }
        return login;
    }

    static List<String> rows(BbtHistoryDataActivity activity) {
        // Idles the main looper first so posted adapter updates are applied before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.bbt_history_data_recyclerView);
        // Measures and lays out by hand in a tall area so every row gets a child view, since
        // getChildCount only counts children that are laid out.
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.time_textView)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.temperature_textView)).getText()
                    + ((TextView) list.getChildAt(i).findViewById(R.id.history_item_temp_sign)).getText());
        }
        return rows;
    }

    private static void pick(Button button, DateTime day) {
        button.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0 while Joda months count from 1, hence the minus
        // one.
        dialog.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String daysAgo(int days) {
        return new DateTime().minusDays(days).toString("yyyy-MM-dd");
    }

    @Test
    public void listsTheValuesAtTheBbtTimeWithinTheChosenRange() {
        String login = saveUserWithBbtValues("06:00:00", new double[][]{
                {30, 36.30}, {20, 36.40}, {12, 36.50}, {8, 0}, {5, 36.60}, {2, 36.70}});
        // A second value twelve days back at 07:00:00 must not be listed, because it is not at the
        // user's 06:00:00 BBT time.
        RealmDataStore.INSTANCE.saveBbtData(new RealmBbtData.Builder(daysAgo(12), login, "07:00:00")
                .date(new DateTime().minusDays(12).toDate()).tempInCentigrade(36.99).build());

        ActivityController<BbtActivity> bbt = Robolectric.buildActivity(BbtActivity.class,
                new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", login)).setup();
        bbt.get().findViewById(R.id.bbt_history_data_button).performClick();
        Intent next = shadowOf(bbt.get()).getNextStartedActivity();
        ActivityController<BbtHistoryDataActivity> history = Robolectric.buildActivity(BbtHistoryDataActivity.class, next).setup();
        BbtHistoryDataActivity activity = history.get();

        // Newest first, with the zero reading from eight days back left out: five rows from six
        // saved values.
        assertEquals(Arrays.asList(daysAgo(2) + " 36.70°C", daysAgo(5) + " 36.60°C", daysAgo(12) + " 36.50°C",
                daysAgo(20) + " 36.40°C", daysAgo(30) + " 36.30°C"), rows(activity));

        Button first = activity.findViewById(R.id.bbt_history_data_first_date_Button);
        Button last = activity.findViewById(R.id.bbt_history_data_last_date_Button);
        pick(first, new DateTime().minusDays(20));
        pick(last, new DateTime().minusDays(5));

        assertEquals(daysAgo(20), first.getText().toString());
        assertEquals(daysAgo(5), last.getText().toString());
        // Both range ends are inclusive, so days 20 and 5 stay while days 30 and 2 drop out.
        assertEquals(Arrays.asList(daysAgo(5) + " 36.60°C", daysAgo(12) + " 36.50°C", daysAgo(20) + " 36.40°C"), rows(activity));
        // The history closes before the BBT screen that started it.
        history.pause().stop().destroy();
        bbt.pause().stop().destroy();
    }
}
