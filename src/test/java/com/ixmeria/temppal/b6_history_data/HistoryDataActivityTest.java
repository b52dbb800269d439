/*
 * Covers the day-by-day reading list and its CSV export. The first test opens the list from the
 * reader's data-log button and checks that the day's readings are shown newest first. It then
 * steps back one day and checks that the day shown is handed back to the reader when the list is
 * closed. The export tests open the export sheet from a list built straight for a chosen day. The
 * e-mail intent must carry the day's CSV as a readable content URI, or only the header line on an
 * empty day.
 */
package com.ixmeria.temppal.b6_history_data;

import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.TODAY;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.open;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.reading;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.text;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a2_login.SignUpActivityTest;
import com.ixmeria.temppal.b1_reader_account.ReaderAccountActivity;

import org.joda.time.DateTime;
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
 * A day's readings as a list, and that day sent as a CSV file by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDataActivityTest {
    /**
     * Header line of every export: each column name is quoted. Both export tests compare the
     * attachment against it.
     */
    private static final String HEADER = "\"name\",\"temperature (degree Celsius)\",\"time\"";

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Opens the list for "anna" directly at the given day, without going through the reader
     * screen.
     */
    private static ActivityController<HistoryDataActivity> history(DateTime day) {
        Intent intent = new Intent().putExtra("INTENT_USER_LOGIN_NAME_KEY", "anna")
                .putExtra("INTENT_CURRENT_DATE", day.toDate());
        return Robolectric.buildActivity(HistoryDataActivity.class, intent).setup();
    }

    /**
     * Returns the text of a view in the row at that position; the row must already be bound, which
     * setup's layout provides for the first rows.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The export sheet opened from the export button. */
    private static View exportSheet(HistoryDataActivity activity) {
        SignUpActivityTest.forgetFileProviderRoots();
        activity.findViewById(R.id.export_button).performClick();
        // The export sheet is a dialog fragment, so the main looper must run its pending commit
        // before the fragment can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.HISTORY_DATA_EXPORT))).getView();
    }

    /**
     * The stream extra is mapped back to a file with the sign-up helper, and the file is read as
     * UTF-8 text.
     */
    private static String attachment(Intent mail) throws Exception {
        File file = SignUpActivityTest.file((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theDataLogListsTheDayNewestFirstAndReturnsTheDayShown() {
        user("anna");
        reading("anna", TODAY.plusHours(8), 36.5);
        reading("anna", TODAY.plusHours(9), 37.5);
        // This reading, one hour before TODAY, falls on the previous day, as the counts show: two
        // readings today and one the day before.
        reading("anna", TODAY.minusHours(1), 38.0);
        ActivityController<ReaderAccountActivity> reader = open("anna");
        reader.get().findViewById(R.id.data_log_button).performClick();
        Intent opened = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        ActivityController<HistoryDataActivity> history = Robolectric.buildActivity(HistoryDataActivity.class, opened).setup();

        RecyclerView list = (RecyclerView) history.get().findViewById(R.id.history_data_recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: the 09:00 reading is row 0 and the 08:00 reading is row 1.
        assertEquals("09:00:00", row(list, 0, R.id.time_textView));
        assertEquals("37.5", row(list, 0, R.id.temperature_textView));
        assertEquals("°C", row(list, 0, R.id.history_item_temp_sign));
        assertEquals("08:00:00", row(list, 1, R.id.time_textView));

        // The left button moves one day back. The list then holds only the reading made an hour
        // before TODAY.
        history.get().findViewById(R.id.history_data_left_button).performClick();
        assertEquals(TODAY.minusDays(1).toString("yyyy-MM-dd"), text(history.get(), R.id.history_data_date_textview));
        assertEquals(1, list.getAdapter().getItemCount());
        // Going back sets a result holding the day shown. Once that result is fed to the reader
        // and the looper has run, the reader shows the same day.
        history.get().onBackPressed();
        shadowOf(reader.get()).receiveResult(opened, Activity.RESULT_OK, shadowOf(history.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        reader.resume();
        assertEquals(TODAY.minusDays(1).toString("yyyy-MM-dd"), text(reader.get(), R.id.date_text_view));
        history.pause().stop().destroy();
        reader.pause().stop().destroy();
    }

    @Test
    public void exportSendsTheDayAsCsv() throws Exception {
        user("anna");
        DateTime day = TODAY.minusDays(1);
        reading("anna", day.plusHours(8), 36.5);
        // 37.25 is the newest reading, so it is the first CSV row. 36.5 is exported as "36.50",
        // since every temperature is written with two decimals.
        reading("anna", day.plusHours(9), 37.25);
        ActivityController<HistoryDataActivity> history = history(day);

        // the file-type wheel offers CSV only
        View sheet = exportSheet(history.get());
        assertEquals(day.toString("yyyy-MM-dd"), ((TextView) sheet.findViewById(R.id.export_date_choose_textview)).getText().toString());
        sheet.findViewById(R.id.export_file_type_textview).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("CSV", ((TextView) sheet.findViewById(R.id.export_file_type_textview)).getText().toString());
        sheet.findViewById(R.id.export_export_button).performClick();
        // The export is posted to the main looper, so the looper must run before the mail intent
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(history.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/csv", mail.getType());
        assertEquals("Temp Details", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // the mail app gets the file as a content URI it may read, as Android 7 and later require
        assertEquals(new File(history.get().getExternalCacheDir(), "TempPal_data.csv"),
                SignUpActivityTest.file((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals("content", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String d = day.toString("yyyy-MM-dd");
        // Worked example: rows run newest first, each written as quoted name, two-decimal
        // temperature, and date with time. Lines are joined by "\n" with no newline after the last
        // row.
        assertEquals(HEADER + "\n\"anna\",\"37.25\",\"" + d + " 09:00:00\"\n\"anna\",\"36.50\",\"" + d + " 08:00:00\"",
                attachment(mail));
        history.pause().stop().destroy();
    }

    @Test
    public void exportOfAnEmptyDaySendsTheHeaderOnly() throws Exception {
        user("anna");
        ActivityController<HistoryDataActivity> history = history(TODAY.minusDays(2));
        // TODAY minus two days has no readings for "anna", so the export has no data rows.
        exportSheet(history.get()).findViewById(R.id.export_export_button).performClick();

        Intent mail = shadowOf(history.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // An empty day still sends a file, holding just the header with no trailing newline.
        assertEquals(HEADER, attachment(mail));
        history.pause().stop().destroy();
    }
}
