/*
 * Presents a bottom-anchored sheet that exports temperature readings as a CSV file and shares that
 * file through a send intent. newInstance hands over the reading list, the login name and the date
 * range. onCreateView then looks up the user, binds the views, attaches this fragment as the click
 * listener and shows the range. The date fields open pickers that replace startDate or endDate,
 * and the file type field opens a wheel that sets selectedFileTypeIndex. The export button writes
 * only the readings whose dateId falls inside the current range.
 */
package com.ixmeria.temppal.d4_bbt_history_data;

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
import android.widget.Toast;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.DisplayUtils;
import com.ixmeria.temppal.event.ImagePicker;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.view.WheelView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class BbtHistoryExportDialog extends DialogFragment implements View.OnClickListener {
    private List<RealmBbtData> dataList;
    private String userLoginName;
    private RealmKiiUser user;

    /**
     * These hold the last date picked in either picker, with the month zero-based as DatePicker
     * gives it; all three stay 0 until a date is picked.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private TextView startDateTextView, endDateTextView, fileTypeTextView;
    private Button exportButton, cancelButton;
    private WheelView fileTypeWheel;
    private int selectedFileTypeIndex = 0;
    private DecimalFormat tempFormat;
    private org.joda.time.DateTime startDate, endDate;


    /**
     * These are the formats offered by the wheel, and their index order must match the cases in
     * the export switch of onClick.
     */
    private String[] fileTypes = new String[]{"CSV"};

    /**
     * Fields are assigned directly. dataList is the caller's list object, not a copy. The instance
     * is retained, so the fields outlive a rotation.
     */
    public static BbtHistoryExportDialog newInstance(List<RealmBbtData> dataList, String userLoginName,org.joda.time.DateTime startDate,org.joda.time.DateTime endDate) {
        BbtHistoryExportDialog d = new BbtHistoryExportDialog();
        d.dataList = dataList;
        d.userLoginName = userLoginName;
        d.startDate = startDate;
        d.endDate = endDate;
        d.setRetainInstance(true);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_bbt_history_data_export_layout, container, false);
        // The user is looked up here for the preferred unit that the CSV header and values use.
        // The lookup needs userLoginName, which is set only by newInstance.
        user = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName);
        // The pattern gives two integer and two fraction digits, so 36.5 is written as 36.50 and 5
        // as 05.00.
        tempFormat = new DecimalFormat("00.00");
        bindViews(view);
        setListeners();
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getWindow can return null, and in that case the default size is left unchanged.
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }

        int width = DisplayUtils.getScreenWidth(getActivity());


        // The sheet spans the full screen width and half the screen height, anchored to the bottom
        // edge.
        int height = (int) (DisplayUtils.getScreenHeight(getActivity()) * 0.5);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(width, height);
    }

    @Override
    public void onDestroyView() {
        // On a rotation the retained dialog is only hidden; its dismissal must not remove it.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void bindViews(View view) {
        startDateTextView = (TextView) view.findViewById(R.id.bbt_history_data_export_start_date_choose_textview);
        endDateTextView = (TextView) view.findViewById(R.id.bbt_history_data_export_end_date_choose_textview);
        fileTypeTextView = (TextView) view.findViewById(R.id.export_file_type_textview);
        exportButton = (Button) view.findViewById(R.id.export_export_button);
        cancelButton = (Button) view.findViewById(R.id.export_cancel_button);

    }

    private void setListeners() {
            startDateTextView.setOnClickListener(this);
            endDateTextView.setOnClickListener(this);
            fileTypeTextView.setOnClickListener(this);
            exportButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
    }

    private void init() {
        startDateTextView.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd",startDate));
        endDateTextView.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd",endDate));
        fileTypeTextView.setText(fileTypes[0]);
    }

    @Override
    public void onClick(View v) {
        // In the selector passed to showDatePicker, 0 edits the start date and 1 edits the end
        // date.
        switch (v.getId()) {
            case R.id.bbt_history_data_export_end_date_choose_textview:
                showDatePicker(1);
                break;
            case R.id.bbt_history_data_export_start_date_choose_textview:
                showDatePicker(0);
                break;
            case R.id.export_cancel_button:
                this.getDialog().cancel();
                break;
            case R.id.export_export_button:
                // fileTypes holds only CSV, so index 0 is the one case handled here.
                switch (selectedFileTypeIndex) {
                    case 0:
                        exportCsv();
                        break;
                }
                break;
            case R.id.export_file_type_textview:
                showFileTypePicker();
                break;
        }
    }

    private void showFileTypePicker() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = LayoutInflater.from(getActivity())
                .inflate(R.layout.custom_wheel_view, null);
        fileTypeWheel = (WheelView) layout.findViewById(R.id.wheel_view);
        fileTypeWheel.setOffset(2);
        fileTypeWheel.setItems(Arrays.asList(fileTypes));
        // The wheel opens at the first entry each time, not at the current choice.
        fileTypeWheel.setSeletion(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);

        // add OK button
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the label and the index are taken from the wheel's position when OK
                        // is pressed. Closing the dialog without pressing OK keeps the previous
                        // choice.
                        fileTypeTextView.setText(fileTypeWheel.getSeletedItem());
                        selectedFileTypeIndex = fileTypeWheel.getSeletedIndex();
                        dialog.dismiss();
                    }
                });

        // create and show the alert dialog
        builder.show();
    }

    private void showDatePicker(final int selector) {
        // The picker starts from the last pick, which is 0 before any pick has been made.
        // updateDate below then moves it to the current start or end date, so that stored date is
        // what the user sees.
        DatePickerDialog entryDatePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year,
                                          int month, int day) {
                        selectedYear = year;
                        selectedMonth = month;
                        selectedDay = day;
                        // The month arrives zero-based and is incremented before padding, so year
                        // Y, month 2 and day 5 give Y-03-05.
                        String displayText = selectedYear + "-"
                                + padTwoDigits(selectedMonth + 1) + "-"
                                + padTwoDigits(selectedDay);
                        if (selector == 0) {
                            startDateTextView.setText(displayText);
                            // The text is parsed back with the yyyy-MM-dd formatter, so the new
                            // date is the start of that day rather than the moment the picker was
                            // used.
                            startDate = new org.joda.time.DateTime(parseDateMillis(selectedYear + "-"
                                    + padTwoDigits(selectedMonth + 1) + "-"
                                    + padTwoDigits(selectedDay)));
                        } else {
                            endDateTextView.setText(displayText);
                            endDate = new org.joda.time.DateTime(parseDateMillis(selectedYear + "-"
                                    + padTwoDigits(selectedMonth + 1) + "-"
                                    + padTwoDigits(selectedDay)));
                        }
                    }
                }, selectedYear, selectedMonth, selectedDay);
        // The limits are applied after show, from the fields as they stand now. A start date
        // cannot pass the end date, and an end date cannot precede the start or pass the present.
        entryDatePickerDialog.show();
        if(selector == 0) {
            entryDatePickerDialog.getDatePicker().setMaxDate(endDate.toDate().getTime());
            // Joda months are one-based and DatePicker months zero-based, hence the minus one.
            entryDatePickerDialog.getDatePicker().updateDate(startDate.getYear(), startDate.getMonthOfYear() - 1, startDate.getDayOfMonth());
        }else {
            entryDatePickerDialog.getDatePicker().setMinDate(startDate.toDate().getTime());
            entryDatePickerDialog.getDatePicker().setMaxDate(org.joda.time.DateTime.now().toDate().getTime());
            entryDatePickerDialog.getDatePicker().updateDate(endDate.getYear(), endDate.getMonthOfYear() - 1, endDate.getDayOfMonth());

        }
    }

    /**
     * Returns the epoch milliseconds of the parsed day. A string that is not in yyyy-MM-dd form
     * makes the formatter throw.
     */
    private long parseDateMillis(String dateString) {
        long dateMillis = 0;
        dateMillis = DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd")
                .parseDateTime(dateString).toDate().getTime();
        System.out.println(dateMillis);
        return dateMillis;
    }

    /**
     * Left-pads with one zero below 10, so 3 gives 03 and 12 stays 12.
     */
    private String padTwoDigits(int num) {
        String numString = num + "";
        if (num < 10) {
            numString = "0" + numString;
        }
        return numString;
    }

    /**
     * Builds a header plus one line per reading, each field in double quotes, for example
     * "name","temperature (degree Celsius)","time". Temperatures are converted to the user's
     * preferred unit. The time field is dateId and setting time joined by a space. Only the days
     * from the chosen start date to the chosen end date are written.
     */
    private void exportCsv() {
        StringBuilder sb = new StringBuilder();
        sb.append("\"name\",\"temperature (");
        sb.append(user.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius ? "degree Celsius" : "degree Fahrenheit");
        sb.append(")\",\"time\"");

        // The bounds and every dateId are fixed-width yyyy-MM-dd strings, so string order matches
        // date order and the range includes both end days.
        String firstDay = DateFormatCache.INSTANCE.format("yyyy-MM-dd", startDate);
        String lastDay = DateFormatCache.INSTANCE.format("yyyy-MM-dd", endDate);
        // Rows follow the order of dataList, the list the activity last trimmed. The checks below
        // can only narrow it, never add readings that are not already in it.
        for (RealmBbtData data : dataList) {
            if (data.getDateId().compareTo(firstDay) < 0 || data.getDateId().compareTo(lastDay) > 0) {
                continue;
            }
            sb.append("\n");
            sb.append("\"");
            sb.append(data.getUserLoginName());
            sb.append("\"");
            sb.append(",");

            sb.append("\"");
            sb.append(tempFormat.format(TemperatureConverter.convert(data.getTempInCentigrade(), user.getUserPreferDegree(), false)));
            sb.append("\"");
            sb.append(",");

            sb.append("\"");
            sb.append(data.getDateId());
            sb.append(" ");
            sb.append(data.getBbtSettingTime());
            sb.append("\"");
        }

        String data = sb.toString();

        // The file name is fixed, so each export replaces the previous file.
        File exportFile = new File(getActivity().getExternalCacheDir(), "TempPal_BBT_data.csv");
        FileOutputStream outputStream = null;
        boolean written = false;

        try {
            // If the file cannot be opened, the stream stays null, nothing is written, and the
            // toast below reports the failure.
            outputStream = new FileOutputStream(exportFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (outputStream != null) {
            try {
                // getBytes uses the platform default charset. written is set only after the whole
                // string has been passed to the stream.
                outputStream.write(data.getBytes());
                written = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The stream is closed whether or not the write succeeded.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!written) {
            Toast.makeText(getActivity(), R.string.TOAST_ERROR_TRY_AGAIN, Toast.LENGTH_SHORT).show();
            return;
        }

        // Sharing happens only after a successful write. The read grant lets the receiving app
        // open the file through this URI.
        Uri path = ImagePicker.contentUri(getActivity(), exportFile);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // the subject
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Temp Details");
        // the attachment
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        emailIntent.setType("text/csv");
        // The intent is started directly, without a chooser, and the dialog is dismissed once the
        // send screen has been launched.
        startActivity(emailIntent);

        this.getDialog().dismiss();
    }
}
