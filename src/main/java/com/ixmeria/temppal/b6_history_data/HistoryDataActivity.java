/*
 * Keeps one records list that the adapter shows. It is refilled in place on every day change: from
 * the left and right arrows, from event bus messages, and from the export dialog, which is handed
 * the same list. Each refill clears the list, loads that day's data from RealmDataStore in
 * descending order and calls notifyDataSetChanged. selectedDate is the only date state; it starts
 * from the launching intent and goes back to the caller when back is pressed.
 */
package com.ixmeria.temppal.b6_history_data;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;

import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This activity is to show all the temperature history records of a day
 * It allows user to export the data to csv and send it
 * It also listens to events on the event bus and reloads the data if necessary
 */
public class HistoryDataActivity extends BaseActivity {
    /**
     * Read from the INTENT_CURRENT_DATE extra, which goes to the Joda DateTime constructor as a
     * serialized object.
     */
    private org.joda.time.DateTime selectedDate;
    private TemperatureHistoryAdapter adapter;
    private String userLoginName;

    /**
     * Collects both event bus subscriptions so onDestroy can release them together.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    /** Storing all the temperature records */
    private List<RealmTemperatureData> records = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_data);

        Intent intent = getIntent();
        userLoginName = intent.getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        selectedDate = new org.joda.time.DateTime(intent.getSerializableExtra("INTENT_CURRENT_DATE"));

        final TextView dateTextView = (TextView) findViewById(R.id.history_data_date_textview);
        dateTextView.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", selectedDate));
        ImageButton leftButton = (ImageButton) findViewById(R.id.history_data_left_button);
        ImageButton rightButton = (ImageButton) findViewById(R.id.history_data_right_button);

        // Falls back to Celsius when no user matches the login name; otherwise the lookup runs a
        // second time to read the unit.
        AppPreferences.TemperatureUnit preferDegree = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName) == null ?
                AppPreferences.TemperatureUnit.Celsius :
                RealmDataStore.INSTANCE.getUserByLoginName(userLoginName).getUserPreferDegree();

        adapter = new TemperatureHistoryAdapter(this, records, preferDegree);
        // Loaded after the adapter is built; the first layout reads it once the adapter is
        // attached below.
        records.addAll(RealmDataStore.INSTANCE.getTemperatureDataOnDaySorted(userLoginName, selectedDate, Sort.DESCENDING));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.history_data_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // throttleFirst drops further taps for one second after an accepted tap, so a quick double
        // tap opens one dialog. The dialog is given the list itself.
        com.jakewharton.rxbinding.view.RxView.clicks(findViewById(R.id.export_button))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                ExportDialogFragment.newInstance(records, userLoginName, selectedDate)
                        .show(getSupportFragmentManager(), getString(R.string.HISTORY_DATA_EXPORT));
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no lower bound, so the user can step back any number of days.
                selectedDate = selectedDate.minusDays(1);
                dateTextView.setText(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd", selectedDate.toDate()));
                records.clear();
                records.addAll(RealmDataStore.INSTANCE.getTemperatureDataOnDaySorted(userLoginName, selectedDate, Sort.DESCENDING));
                adapter.notifyDataSetChanged();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward paging stops once the selected date falls on the current day, so later
                // days are never loaded.
                if (TemperatureConverter.isSameDay(new Date(), selectedDate.toDate())) {
                    return;
                }
                selectedDate = selectedDate.plusDays(1);
                dateTextView.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", selectedDate));
                records.clear();
                records.addAll(RealmDataStore.INSTANCE.getTemperatureDataOnDaySorted(userLoginName, selectedDate, Sort.DESCENDING));
                adapter.notifyDataSetChanged();
            }
        });

        // Reload the records of the current day
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1() {
                    @Override
                    public Boolean call(Object o) {
                        TimestampedData timestamped = (TimestampedData) o;
                        // Code 1004 only reloads the day already shown.
                        return timestamped.getTimestamp() == 1004L;
                    }
                })
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        records.clear();
                        records.addAll(RealmDataStore.INSTANCE.getTemperatureDataOnDaySorted(userLoginName, selectedDate, Sort.DESCENDING));
                        adapter.notifyDataSetChanged();
                    }
                }));

        // Switch to the date carried by the event and reload its records
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1() {
                    @Override
                    public Boolean call(Object o) {
                        TimestampedData timestamped = (TimestampedData) o;
                        // Code 2003 is the code ExportDialogFragment posts after a new date is
                        // picked; its payload is cast to a Joda DateTime.
                        return timestamped.getTimestamp() == 2003L;
                    }
                })
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        TimestampedData timestamped = (TimestampedData) o;
                        selectedDate = (org.joda.time.DateTime) timestamped.getData();
                        dateTextView.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", selectedDate));
                        records.clear();
                        records.addAll(RealmDataStore.INSTANCE.getTemperatureDataOnDaySorted(userLoginName, selectedDate, Sort.DESCENDING));
                        adapter.notifyDataSetChanged();
                    }
                }));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on every return to the screen without reloading the list.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops bus events from reaching this destroyed
        // activity's list and views.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Sent back as a Date under the same key it was read from, so the caller can resume on the
        // last day viewed.
        data.putExtra("INTENT_CURRENT_DATE", selectedDate.toDate());
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }
}
