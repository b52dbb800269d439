/*
 * Bottom-anchored dialog that writes one day's temperature records to a CSV file and passes it to
 * a send intent. newInstance stores the record list, login name and date in static fields, and
 * onCreateView, the date picker and exportCsv read them, so newInstance must run before the
 * fragment is shown. Picking a new date replaces the static date, refills the same record list
 * from RealmDataStore and posts a TimestampedData event with code 2003 carrying the date. The
 * export button uses selectedFileTypeIndex, chosen in a wheel dialog, to pick the writer.
 */
package com.ixmeria.temppal.b6_history_data;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.DisplayUtils;
import com.ixmeria.temppal.event.ImagePicker;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.view.WheelView;

import io.realm.Sort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExportDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Static, so the last list given to newInstance is shared by every instance; it is the
     * caller's list object, and the date picker clears and refills it in place.
     */
    private static List<RealmTemperatureData> records = new ArrayList<>();
    private static String userLoginName;
    private static org.joda.time.DateTime date;

    private RealmKiiUser user;
    /**
     * The pattern 00.00 pads to two integer and two fraction digits, so 36.5 becomes 36.50 and 8.2
     * becomes 08.20.
     */
    private DecimalFormat decimalFormat;

    private TextView dateTextView;
    private TextView fileTypeTextView;
    private Button cancelButton;
    private Button exportButton;

    private WheelView wheelView;

    /**
     * An index into fileTypes that defaults to 0, matching the label init shows; the export switch
     * in onClick reads it.
     */
    private int selectedFileTypeIndex = 0;
    private String[] fileTypes = new String[]{
            "CSV"
    };


    /**
     * These start at 0 and are only set once a date is picked; showDatePickerDialog moves the
     * picker to the static date right after building it.
     */
    private int year;
    private int month;
    private int day;


    public static ExportDialogFragment newInstance(List<RealmTemperatureData> records, String userLoginName, org.joda.time.DateTime date) {
        ExportDialogFragment fragment = new ExportDialogFragment();
        ExportDialogFragment.records = records;
        ExportDialogFragment.userLoginName = userLoginName;
        ExportDialogFragment.date = date;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_history_data_export_layout, container, false);

        //Init
        user = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName);
        decimalFormat = new DecimalFormat("00.00");

        // Views must be bound before listeners are attached and init fills them; user is looked up
        // through the static login name, which supplies the unit exportCsv uses.
        bindViews(view);
        setListeners();
        init();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();

        if (window == null) {
            return;
        }

        int width = DisplayUtils.getScreenWidth(getActivity());
        // Full screen width and half the screen height, anchored at the bottom, so a 1920 pixel
        // tall screen gives a 960 pixel dialog. This runs in onResume because the dialog window
        // exists by then, and a null window skips it.
        int height = (int)(DisplayUtils.getScreenHeight(getActivity()) * 0.5);

        window.setGravity(Gravity.BOTTOM);
        window.setLayout(width, height);

    }

    private void bindViews(View view) {
        this.dateTextView = (TextView) view.findViewById(R.id.export_date_choose_textview);
        this.fileTypeTextView = (TextView) view.findViewById(R.id.export_file_type_textview);
        this.exportButton = (Button) view.findViewById(R.id.export_export_button);
        this.cancelButton = (Button) view.findViewById(R.id.export_cancel_button);
    }

    private void setListeners() {
        this.dateTextView.setOnClickListener(this);
        this.fileTypeTextView.setOnClickListener(this);
        this.exportButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
    }

    private void init() {
        // Shows the static date as yyyy-MM-dd, which needs newInstance to have set date first.
        this.dateTextView.setText(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd", new Date(date.toDate().getTime())));
        this.fileTypeTextView.setText(this.fileTypes[0]);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.export_date_choose_textview:
                showDatePickerDialog();
                break;
            case R.id.export_cancel_button:
                getDialog().cancel();
                break;
            case R.id.export_file_type_textview:
                showFileTypeDialog();
                break;
            case R.id.export_export_button:
                // Only index 0, CSV, has a writer, and any other index leaves the switch without
                // action.
                switch (selectedFileTypeIndex) {
                    case 0:
                        exportCsv();
                        break;
                }
                break;
        }
    }

    private void showFileTypeDialog() {


        getActivity().getLayoutInflater();
        View wheelViewLayout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_wheel_view, null);

        wheelView = (WheelView) wheelViewLayout.findViewById(R.id.wheel_view);
        wheelView.setOffset(2);
        wheelView.setItems(Arrays.asList(fileTypes));
        // The wheel always opens on the first entry, not on the type chosen earlier.
        wheelView.setSeletion(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(wheelViewLayout);
        builder.setPositiveButton(getString(R.string.EXPORT_DIALOG_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The label and the index are copied together, so the text shown always names the
                // writer that onClick will run.
                fileTypeTextView.setText(wheelView.getSeletedItem());
                selectedFileTypeIndex = wheelView.getSeletedIndex();

                dialog.dismiss();
            }
        });
        builder.show();

    }

    private void showDatePickerDialog() {

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // monthOfYear is zero-based, so the display and parse strings add 1: month 0 gives
                // "01".
                ExportDialogFragment.this.year = year;
                ExportDialogFragment.this.month = monthOfYear;
                ExportDialogFragment.this.day = dayOfMonth;
                dateTextView.setText(String.format(Locale.getDefault(), "%d-%s-%s", ExportDialogFragment.this.year, padTwoDigits(ExportDialogFragment.this.month + 1), padTwoDigits(ExportDialogFragment.this.day)));

                //Store the selected date
                ExportDialogFragment.date = new org.joda.time.DateTime(parseDate(ExportDialogFragment.this.year + "-" + padTwoDigits(ExportDialogFragment.this.month + 1) + "-" + padTwoDigits(ExportDialogFragment.this.day)));

                //Notify the new date
                RxEventBus.INSTANCE.post(new TimestampedData(2003L, ExportDialogFragment.date));

                //Update temperature record of the selected date
                ExportDialogFragment.records.clear();
                // records is cleared and refilled in place, in descending order, so any holder of
                // the same list object sees the new day's data.
                ExportDialogFragment.records.addAll(RealmDataStore.INSTANCE.getTemperatureDataOnDaySorted(ExportDialogFragment.userLoginName, ExportDialogFragment.date, Sort.DESCENDING));
            }
        }, year, month, day);

        // The constructor gets the year, month and day fields, then updateDate selects the static
        // date, turning Joda's 1-based month into the picker's 0-based one. setMaxDate blocks days
        // after now.
        dialog.getDatePicker().updateDate(ExportDialogFragment.date.getYear(), ExportDialogFragment.date.getMonthOfYear() - 1, ExportDialogFragment.date.getDayOfMonth());
        dialog.getDatePicker().setMaxDate(org.joda.time.DateTime.now().toDate().getTime());

        dialog.show();

    }

    private long parseDate(String dateString) {
        // Parses a yyyy-MM-dd string with the cached formatter and returns epoch milliseconds for
        // that date.
        return DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd").parseDateTime(dateString).toDate().getTime();
    }

    //Pad the day and month with 0, ONLY used for date picker
    //Eg padTwoDigits(3) will return "03"
    private String padTwoDigits(int n) {
        // Values of 10 and up pass through unchanged, so 12 gives "12".
        return n < 10 ? "0" + n : "" + n;
    }

    private void exportCsv() {
        StringBuilder builder = new StringBuilder();
        // Header row: the temperature column names the user's preferred unit, and every field is
        // wrapped in double quotes.
        builder.append("\"name\",\"temperature (");
        builder.append(user.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius ? "degree Celsius" : "degree Fahrenheit");
        builder.append(")\",\"time\"");

        for (RealmTemperatureData data : records) {
            builder.append("\n");
            builder.append("\"");
            builder.append(data.getUserLoginName());
            builder.append("\",\"");
            // Stored Celsius values are converted to the user's unit before formatting, and the
            // time uses yyyy-MM-dd HH:mm:ss. Rows follow the order of records.
            builder.append(decimalFormat.format(TemperatureConverter.convert(data.getTempInCentigrade(), user.getUserPreferDegree(), false)));
            builder.append("\",\"");
            builder.append(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd HH:mm:ss", data.getRecordTime()));
            builder.append("\"");
        }

        String csv = builder.toString();
        File externalCacheDir = getActivity().getExternalCacheDir();

        // Written to the app's external cache directory under a fixed name, so each export
        // replaces the previous file.
        File pdfFile = new File(externalCacheDir, "TempPal_data.csv");
        FileOutputStream fo = null;
        boolean written = false;

        // Open, write and close failures are logged. The send intent below starts only when the
        // file was fully written.
        try {
            fo = new FileOutputStream(pdfFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fo != null) {
            try {
                // getBytes encodes the text with the platform default charset.
                fo.write(csv.getBytes());
                written = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (fo != null) {
            try {
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing the flag here makes a failed close cancel the send even when the write
                // itself succeeded.
                written = false;
            }
        }

        if (!written) {
            return;
        }

        // ImagePicker.contentUri turns the file into the URI attached as EXTRA_STREAM, and the
        // read grant flag lets the receiving app open it.
        Uri path = ImagePicker.contentUri(getActivity(), pdfFile);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Temp Details");

        // the attachment

        emailIntent.putExtra(Intent.EXTRA_STREAM, path);

        emailIntent.setType("text/csv");

        // Android resolves an app that handles ACTION_SEND for text/csv, and the export dialog is
        // dismissed once that activity has been started.
        startActivity(emailIntent);


        getDialog().dismiss();
    }

}
