/*
 * Shows a monitored user's temperature history in a RecyclerView, first from a list passed in the
 * intent, then refreshed from the cloud every time the activity resumes. onCreate decodes the
 * monitored user from JSON, takes the history list from the intent, and builds the adapter over
 * that list with the unit TemperatureUnitStore holds for the user's login. loadHistory queries the
 * group's records on an IO thread, converts each one to RealmTemperatureData, and on the main
 * thread replaces the contents of historyData in place before telling the adapter to redraw. All
 * load subscriptions are gathered in one CompositeSubscription that onDestroy unsubscribes.
 */
package com.ixmeria.temppal.e4_monitor_account;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.b6_history_data.TemperatureHistoryAdapter;
import com.ixmeria.temppal.binding.HistoryDataBinding;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.MonitorKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.KiiRepository;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class MonitorAccountHistoryDataActivity extends BaseActivity {

    private MonitorKiiUser monitorUser;
    private HistoryDataBinding binding;
    /**
     * Collects one subscription per resume, so a single unsubscribe in onDestroy ends every load
     * that is still running.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    /**
     * This initial empty list is replaced in onCreate by the intent's list; after that the
     * reference is only mutated, never reassigned.
     */
    private List<RealmTemperatureData> historyData = new ArrayList<>();

    private TemperatureHistoryAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_monitor_history);
        // The monitored user arrives as a JSON string, and its login name and group id drive the
        // display unit and the cloud query below.
        monitorUser = new Gson().fromJson(getIntent().getStringExtra("INTENT_MONITOR_KIIUSER"), MonitorKiiUser.class);
        historyData = (List<RealmTemperatureData>) getIntent().getSerializableExtra("INTENT_HISTORY_DATA");
        // Shows today's date as yyyy-MM-dd; the cloud query uses today as its lower bound, so the
        // label matches the records loaded.
        binding.dateTextView.setText(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd", new Date()));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        binding.recyclerView.setLayoutManager(layoutManager);
        // The adapter is given the same list object that replaceHistory later clears and refills,
        // which is why notifyDataSetChanged alone is enough to show fresh data.
        historyAdapter = new TemperatureHistoryAdapter(this, historyData, TemperatureUnitStore.INSTANCE.getUnit(monitorUser.getLoginName()));

        binding.recyclerView.setAdapter(historyAdapter);
    }

    @Override
    protected void onResume() {
        // Each resume starts a new load and adds it to the composite, so the list is refreshed
        // whenever the activity comes back to the front.
        subscriptions.add(loadHistory());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops delivery of results that are still on their way, so the callbacks
        // below do not touch this activity's views or list once it is destroyed.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    private Subscription loadHistory() {
        KiiGroup group = KiiGroup.withId(monitorUser.getGroupId());
        // Keeps records whose date string is today or later and whose isConnect value is not the
        // string "false"; fixed-width yyyyMMdd strings compare in the same order as the dates they
        // encode.
        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2(com.brivelor.cloud.query.Clause.and(
                com.brivelor.cloud.query.Clause.greaterThanOrEqual("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd", new Date())),
                com.brivelor.cloud.query.Clause.notEqualTo("isConnect", "false")
        ));
        // Newest time first; toList keeps the emission order, so the adapter shows the latest
        // reading at the top.
        query.orderByDescending("time");
        return KiiRepository.INSTANCE.queryGroupObjects(group, "myTemperature", true, query)
                .flatMap(new Func1<KiiModel, Observable<KiiObject>>() {
                    @Override
                    public Observable<KiiObject> call(KiiModel kiiModel) {
                        // Flattens each KiiModel into its individual objects, so the map below
                        // converts one cloud record at a time.
                        return Observable.from(kiiModel.getObjects());
                    }
                })
                .map(new Func1<KiiObject, RealmTemperatureData>() {
                    @Override
                    public RealmTemperatureData call(KiiObject task) {
                        RealmTemperatureData data = new RealmTemperatureData();
                        // A fresh random id is made on each conversion, so the same cloud record
                        // gets a different id on every reload.
                        data.setId(UUID.randomUUID().toString());
                        data.setUserLoginName(monitorUser.getLoginName());

                        String dateStr = task.getString("date");
                        String timeStr = task.getString("time");
                        // The date and time strings are joined before parsing, so a date in
                        // yyyyMMdd followed by a time such as 093000 reads as 09:30:00 on that
                        // day.
                        data.setRecordTime(DateFormatCache.INSTANCE.getFormatter("yyyyMMddHHmmss")
                                .parseDateTime(dateStr + timeStr).toDate());

                        // Numeric fields are stored as strings; any value that does not parse
                        // throws, which ends the stream in onError and shows the retry toast.
                        data.setTempInCentigrade(Double.parseDouble(task.getString("temperature")));
                        data.setHighTempInCentigrade(Double.parseDouble(task.getString("highTemp")));
                        data.setLowTempInCentigrade(Double.parseDouble(task.getString("lowTemp")));
                        // An alert flag is on only for the exact string "yes"; any other value,
                        // including a different case, turns it off.
                        data.setHighTempAlertEnable(task.getString("highAlert").equals("yes"));
                        data.setLowTempAlertEnable(task.getString("lowAlert").equals("yes"));
                        data.setInterval(task.getString("interval"));
                        data.setVoltage(Double.parseDouble(task.getString("voltage")));
                        // Stored in seconds; the 1000L makes the multiplication long.
                        data.setSessionStartTime(new Date(Integer.parseInt(task.getString("sessionStartTime")) * 1000L));
                        // Latitude and longitude both come from the record's location geo point,
                        // read once for each coordinate.
                        data.setLocationLatitude(task.getGeoPoint("location").getLatitude());
                        data.setLocationLongitude(task.getGeoPoint("location").getLongitude());

                        // Records built from the cloud are flagged as already uploaded.
                        data.setAlreadyOnCloud(true);
                        return data;
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<RealmTemperatureData>>() {
                    @Override
                    public void onCompleted() {
                        // Called after onNext has refilled the list, so the redraw sees the new
                        // rows.
                        historyAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On any failure the list keeps its previous contents and only a toast is
                        // shown.
                        Toast.makeText(MonitorAccountHistoryDataActivity.this, R.string.TOAST_ERROR_TRY_AGAIN, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(List<RealmTemperatureData> data) {
                        // toList emits exactly one list, so the history is replaced in a single
                        // step.
                        replaceHistory(data);
                    }

                    private void replaceHistory(List<RealmTemperatureData> data) {
                        // Clears and refills the existing list rather than assigning a new one, so
                        // the adapter's list stays the same object.
                        historyData.clear();
                        historyData.addAll(data);
                    }
                });
    }
}
