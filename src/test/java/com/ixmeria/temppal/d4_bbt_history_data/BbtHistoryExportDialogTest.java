/*
 * Exports BBT history to a CSV through the export dialog on the history screen, then checks the
 * file text and the share intent. The first test switches the user to Fahrenheit and exports the
 * default range. The second opens the dialog, recreates the activity as a rotation would, and
 * exports from a start date picked in the restored dialog. Both read TempPal_BBT_data.csv from the
 * activity's external cache directory.
 */
package com.ixmeria.temppal.d4_bbt_history_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a2_login.SignUpActivityTest;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The listed BBT range is written as TempPal_BBT_data.csv in the user's unit and handed to a
 * mail app with ACTION_SEND.
 */
@RunWith(RobolectricTestRunner.class)
public class BbtHistoryExportDialogTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Runs SignUpActivityTest.forgetFileProviderRoots before each test rather than once per class.
     */
    @Before
    public void freshExternalCache() {
        SignUpActivityTest.forgetFileProviderRoots();
    }

    @Test
    public void exportsTheListedRangeAsCsvByMail() throws Exception {
        // The value from 120 days back lies outside the listed range and must not appear in the
        // file.
        String login = BbtHistoryDataActivityTest.saveUserWithBbtValues("06:30:00", new double[][]{
                {120, 36.20}, {12, 36.50}, {5, 36.60}});
        RealmKiiUser user = RealmDataStore.INSTANCE.getUserByLoginName(login);
        // Storing Fahrenheit as the preferred unit changes both the header and the numbers: 36.60
        // °C gives 36.6 × 9 / 5 + 32 = 97.88, and 36.50 °C gives 97.70.
        user.setUserPreferDegree(AppPreferences.TemperatureUnit.Fahrenheit);
        RealmDataStore.INSTANCE.saveUser(user);
        // Opened directly with the BBT time extra instead of through BbtActivity.
        ActivityController<BbtHistoryDataActivity> history = Robolectric.buildActivity(BbtHistoryDataActivity.class, new Intent()
                .putExtra("INTENT_USER_LOGIN_NAME_KEY", login).putExtra("INTENT_BBT_SETTING_TIME", "06:30:00")).setup();
        BbtHistoryDataActivity activity = history.get();

        activity.findViewById(R.id.bbt_history_data_export_imagebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The export dialog is looked up as the first support fragment, so no other fragment may
        // be added before it.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        dialog.getDialog().findViewById(R.id.export_export_button).performClick();

        File csv = new File(activity.getExternalCacheDir(), "TempPal_BBT_data.csv");
        String day5 = new DateTime().minusDays(5).toString("yyyy-MM-dd"), day12 = new DateTime().minusDays(12).toString("yyyy-MM-dd");
        // Quoted header and rows, newest first, separated by newlines with none after the last
        // row; the time column joins the day with the BBT time.
        assertEquals("\"name\",\"temperature (degree Fahrenheit)\",\"time\"\n"
                        + "\"" + login + "\",\"97.88\",\"" + day5 + " 06:30:00\"\n"
                        + "\"" + login + "\",\"97.70\",\"" + day12 + " 06:30:00\"",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The stream must be a content Uri that SignUpActivityTest.file maps back to the written
        // CSV.
        assertEquals(csv, SignUpActivityTest.file((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals("content", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        shadowOf(Looper.getMainLooper()).idle();
        // After the export, the dialog is either gone or no longer showing.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        history.pause().stop().destroy();
    }

    @Test
    public void afterARotationExportsFromTheChosenStartDate() throws Exception {
        String login = BbtHistoryDataActivityTest.saveUserWithBbtValues("06:30:00", new double[][]{{12, 36.50}, {5, 36.60}});
        ActivityController<BbtHistoryDataActivity> history = Robolectric.buildActivity(BbtHistoryDataActivity.class, new Intent()
                .putExtra("INTENT_USER_LOGIN_NAME_KEY", login).putExtra("INTENT_BBT_SETTING_TIME", "06:30:00")).setup();
        history.get().findViewById(R.id.bbt_history_data_export_imagebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity from saved state, so the dialog must be
        // looked up again from the new fragment manager.
        history.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        BbtHistoryDataActivity activity = history.get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        dialog.getDialog().findViewById(R.id.bbt_history_data_export_start_date_choose_textview).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A start ten days back keeps the value from day 5 and drops day 12; with no unit set, the
        // header stays in Celsius.
        DateTime start = new DateTime().minusDays(10);
        picker.updateDate(start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(R.id.export_export_button).performClick();

        String csv = new String(Files.readAllBytes(new File(activity.getExternalCacheDir(), "TempPal_BBT_data.csv").toPath()), StandardCharsets.UTF_8);
        assertEquals("\"name\",\"temperature (degree Celsius)\",\"time\"\n"
                + "\"" + login + "\",\"36.60\",\"" + new DateTime().minusDays(5).toString("yyyy-MM-dd") + " 06:30:00\"", csv);
        history.pause().stop().destroy();
    }
}
