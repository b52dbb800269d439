/*
 * Shows one user's temperature history for a chosen date range and lets that list be exported.
 * onCreate reads the login name and setting time from the intent and sets the range to the last 90
 * days. It then builds two linked date pickers whose limits keep the start on or before the end,
 * and the end no later than the present. refreshData refills the single list that the adapter
 * shares, and that is later handed to the export dialog, from the data store and trims it to the
 * range; it runs on every resume and after each date change. A login check started on resume is
 * held in a subscription set that is released on destroy.
 */
package com.ixmeria.temppal.d4_bbt_history_data;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.d.DateSelectDialog;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.model.realm_model.RealmBbtData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BbtHistoryDataActivity extends BaseActivity {
    AppPreferences reader;

    private org.joda.time.DateTime startDate, endDate;
    private Button firstDateButton;
    private Button lastDateButton;
    private DateSelectDialog startDatePicker;
    private DateSelectDialog endDatePicker;
    private BbtHistoryAdapter historyAdapter;
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    private List<RealmBbtData> bbtDataList = new ArrayList<>();
    private String userLoginName, bbtSettingTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call fills reader, which onResume reads, so it must come before anything that uses
        // reader.
        MyApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_bbt_history_data);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.bbt_history_data_recyclerView);
        firstDateButton = (Button) findViewById(R.id.bbt_history_data_first_date_Button);
        lastDateButton = (Button) findViewById(R.id.bbt_history_data_last_date_Button);
        ImageButton exportButton = (ImageButton) findViewById(R.id.bbt_history_data_export_imagebutton);

        userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        bbtSettingTime = getIntent().getStringExtra("INTENT_BBT_SETTING_TIME");

        // initDates writes to both buttons, so they must be found first. It must also run before
        // the pickers are built, because the pickers are given startDate and endDate.
        initDates();

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BbtHistoryExportDialog.newInstance(bbtDataList, userLoginName,startDate, endDate)
                        .show(getSupportFragmentManager(), getString(R.string.BBT_HISTORY_DATA_EXPORT));
            }
        });

        startDatePicker = new DateSelectDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based and Joda months one-based, so choosing March
                // arrives as 2 and is stored as 3. withDate keeps the time of day already held in
                // startDate.
                startDate = startDate.withDate(year, monthOfYear + 1, dayOfMonth);
                startDatePicker.setDateTime(startDate);
                firstDateButton.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", startDate));
                // Raising the end picker's minimum to the new start keeps the range from being
                // inverted; the end listener does the mirror step on the start picker's maximum.
                endDatePicker.getDatePicker().setMinDate(startDatePicker.getDate().toDate().getTime());
                refreshData();
            }
        }, startDate);

        endDatePicker = new DateSelectDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDate = endDate.withDate(year, monthOfYear + 1, dayOfMonth);
                endDatePicker.setDateTime(endDate);
                lastDateButton.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", endDate));
                startDatePicker.getDatePicker().setMaxDate(endDatePicker.getDate().toDate().getTime());
                refreshData();
            }
        }, endDate);

        // These are the initial limits: the end is at most the present moment, the start at most
        // the end, and the end at least the start.
        endDatePicker.getDatePicker().setMaxDate(new Date().getTime());
        startDatePicker.getDatePicker().setMaxDate(endDatePicker.getDate().toDate().getTime());
        endDatePicker.getDatePicker().setMinDate(startDatePicker.getDate().toDate().getTime());

        firstDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDatePicker.show();
            }
        });

        lastDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDatePicker.show();
            }
        });


        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The unit is read once from the user's stored preference. The adapter keeps the same list
        // object that refreshData later clears and refills.
        historyAdapter = new BbtHistoryAdapter(this, bbtDataList, RealmDataStore.INSTANCE.getUserByLoginName(userLoginName).getUserPreferDegree());
        recyclerView.setAdapter(historyAdapter);
    }

    private void refreshData() {
        // The list is cleared and refilled in place rather than replaced, so the adapter and any
        // export dialog already holding it see the current data.
        bbtDataList.clear();
        bbtDataList.addAll(RealmDataStore.INSTANCE.getBbtData(userLoginName, bbtSettingTime));
        removeOutOfRangeData(bbtDataList, startDate, endDate);
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscriptions.add(
                CacheHelper.INSTANCE.checkLoginStatus(this, userLoginName, reader.getReaderUserId())
        );
        // Reloading here means the list is refreshed whenever the screen returns. The adapter
        // exists by this point because onCreate has already finished.
        refreshData();
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    private void initDates() {
        startDate = org.joda.time.DateTime.now().minusDays(90);
        endDate = org.joda.time.DateTime.now();
        lastDateButton.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", endDate));
        firstDateButton.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", startDate));
    }

    private void removeOutOfRangeData(List<RealmBbtData> entries,org.joda.time.DateTime startDate, org.joda.time.DateTime endDate){
        Iterator<RealmBbtData> iterator = entries.iterator();
        while (iterator.hasNext()){
            RealmBbtData data = iterator.next();
            // A dateId parses to midnight, while startDate carries the time of day from now().
            // With startDate at 15:00 on day D, the cutoff is 15:00 on D-1, so a reading dated D
            // is kept and one dated D-1 is removed.
            if(DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd")
                    .parseDateTime(data.getDateId()).isBefore(startDate.minusDays(1))){
                iterator.remove();
            }else if (DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd")
                    .parseDateTime(data.getDateId()).isAfter(endDate)){
                // A reading dated today parses to midnight, which is not after an endDate holding
                // the current time, so it stays.
                iterator.remove();
            }
            //如果温度等于0，则不显示
            else if (data.getTempInCentigrade() == 0){
                iterator.remove();
            }
        }
    }
}
