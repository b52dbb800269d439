/*
 * Shows one monitored user's temperature readings for a single day on a chart, read from that
 * user's cloud group, together with profile pictures, connection and battery status and alert
 * limits. onCreate resolves the logged-in user from the local store and the monitored user from a
 * JSON intent extra, starts a LATEST history load and a 30-second polling loop, then configures
 * the chart and its listeners. Every load goes through queryHistory, which zips three cloud
 * queries and, as a side effect, updates earliestTime, latestTime and the monitored user's
 * connection flag. Loads, polls and marker paging all refill the shared historyData list, and
 * liveMode decides whether polled results are applied. Every subscription is kept in one composite
 * and released in onDestroy.
 */
package com.ixmeria.temppal.e4_monitor_account;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.b4_location.LocationActivity;
import com.ixmeria.temppal.binding.MonitorAccountBinding;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.MonitorKiiUser;
import com.ixmeria.temppal.model.TempPalData;
import com.ixmeria.temppal.model.TempResourceModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.ixmeria.temppal.view.ReaderAccountChartView;
import com.ixmeria.temppal.view.chart.reader_account.TemperatureEntry;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.query.Clause;
import com.brivelor.cloud.query.Query2;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.functions.Func1;
import rx.functions.Func3;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Fields are read and written from listener callbacks on the main thread, and earliestTime,
 * latestTime and the user's connection flag are also written inside queryHistory's zip function on
 * the thread that runs the query.
 */
public class MonitorAccountActivity extends BaseActivity {

    private static final String TAG          = "MonitorAccountACT";
    /**
     * Set once when the activity is created and never changed here, so every query and the date
     * label cover that calendar day, filtered on its yyyyMMdd form.
     */
    private Date    queryDate   = new Date();
    /**
     * Starts true, becomes false when a chart entry is selected, and becomes true again on the
     * chart's live toggle. The poll only queries, and only applies results, while it is true.
     */
    private boolean liveMode = true;
    private MonitorAccountBinding binding;
    private MonitorKiiUser monitorUser;
    private RealmKiiUser    loggedInUser;
    /**
     * Each load and the polling loop are added here as they start, and all are unsubscribed
     * together in onDestroy.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    /**
     * This list object is handed to the chart once in onCreate and is afterwards only cleared and
     * refilled, never reassigned, so chart reloads and the data-log screen read whatever the last
     * load left here, sorted oldest first.
     */
    private List<RealmTemperatureData> historyData = new ArrayList<>();
    /**
     * Both hold HHmmss strings for the day's first and last cloud records, empty until a query
     * returns one. Parsed as integers, HHmmss keeps time order within a day, which the marker
     * paging relies on.
     */
    private String earliestTime = "";
    private String latestTime   = "";

    @Inject
    TemperatureAlertManager notifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is bound before injection, and injection supplies notifier, which is used
        // only by the polling loop.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_monitor_account);
        MyApp.getAppComponent().inject(this);

        String loginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        loggedInUser = RealmDataStore.INSTANCE.getUserByLoginName(loginName);
        String strInfo = getIntent().getStringExtra("INTENT_MONITOR_KIIUSER");
        // The monitored user arrives as JSON, so this instance is a private copy whose fields
        // later code overwrites freely.
        monitorUser = new Gson().fromJson(strInfo, MonitorKiiUser.class);
        progressDialog.setCancelable(true);

        // Both callbacks are delivered on the main thread, so they cannot run until this method
        // has returned and the chart setup below is done.
        subscriptions.add(loadHistory(HistoryQueryMode.LATEST, null));
        subscriptions.add(startPeriodicRefresh());

        binding.chartView.setMarkerViewEnable(false);
        binding.chartView.setKiiUser(monitorUser);

        // The unit is stored per monitored user's login name. The chart starts at 0.0 until a load
        // supplies real readings.
        binding.chartView.displayTemperature(0.0,  TemperatureUnitStore.INSTANCE.getUnit
                (monitorUser.getLoginName()));
        binding.chartView.setRealmTemperatureDatas(historyData);
        binding.chartView.applyAxisRange(binding.chartView.isCompactScale(),TemperatureUnitStore.INSTANCE.getUnit
                (monitorUser.getLoginName()));
        binding.chartView.showTemperature(true, 0.0);
        // The starting mode follows the connection flag from the intent, and later queries may
        // overwrite that flag through setConnect.
        if (monitorUser.isConnect()) {
            binding.chartView.showLiveMode();
            binding.chartView.setInLiveMode(true);
        } else {
            binding.chartView.setNormalModeView(false);
            binding.chartView.setInLiveMode(false);
        }

        bindClickListeners();
    }

    private void bindClickListeners() {
        binding.locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MonitorAccountActivity.this, LocationActivity
                        .class);

                // 判斷 chart view 目前選了哪個點顯示在地圖上
                MonitorKiiUser user = monitorUser;
                TemperatureEntry entry = binding.chartView.getLastHighlightedEntry();
                if (entry != null) {
                    RealmTemperatureData temperatureData = entry.getTemperatureData();
                    user.setLocationLatitude(temperatureData.getLocationLatitude());
                    user.setLocationLongitude(temperatureData.getLocationLongitude());
                    user.setAddress(temperatureData.getAddress());
                    user.setTemperature(temperatureData.getTempInCentigrade());
                    user.setLatestTempDataRecordTime(temperatureData.getRecordTime());
                }
                intent.putExtra("INTENT_MONITOR_KII_USER", user);
                intent.putExtra("INTENT_MAP_FLAG", "INTENT_CLOUD");

                startActivity(intent);
            }
        });

        binding.dataLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MonitorAccountActivity.this,
                        MonitorAccountHistoryDataActivity.class);
                // The cast holds because historyData is always the ArrayList created in its
                // initializer.
                intent.putExtra("INTENT_MONITOR_KIIUSER", new Gson().toJson(monitorUser));
                intent.putExtra("INTENT_HISTORY_DATA", (Serializable) historyData);
                startActivity(intent);
            }
        });
        binding.resolutionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // The chart's current compact flag is read and negated, the button icon is picked
                // for the new state, and the new state is passed back to the chart with the stored
                // unit.
                boolean isCompact = !binding.chartView.isCompactScale();
                int resId = isCompact ? R.drawable.btn_resolution_high : R.drawable.btn_resolution_low;
                binding.resolutionButton.setImageResource(resId);
                binding.chartView.applyAxisRange(isCompact,TemperatureUnitStore.INSTANCE.getUnit
                        (monitorUser.getLoginName()));
            }
        });

        binding.cloudRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendForceUpload();
            }
        });

        binding.chartView.setCharViewListener(new ReaderAccountChartView.ChartViewListener() {
            @Override
            public void onLiveToggle() {
                // Re-entering live mode lets the next poll cycle query again and apply its
                // results.
                liveMode = true;
                binding.chartView.setInLiveMode(true);
                binding.chartView.showLiveMode();
                binding.chartView.highlightCurrentEntry();
            }

            @Override
            public void onEntrySelected(RealmTemperatureData tempInCen) {
                // Leaving live mode makes the polling loop stop querying, so the chart stays on
                // the chosen reading. Its coordinates are written into monitorUser for the map
                // screen.
                liveMode = false;
                binding.chartView.setInLiveMode(false);
                binding.locationText.setText(tempInCen.getAddress());
                monitorUser.setLocationLatitude(tempInCen.getLocationLatitude());
                monitorUser.setLocationLongitude(tempInCen.getLocationLongitude());
                TempResourceModel model = TemperatureConverter.forTemperature(false,
                        tempInCen.getTempInCentigrade());
                binding.photoMaskImage.setImageResource(model.maskResId);
                // Both branches only pass the connection flag to setNormalModeView.
                if (monitorUser.isConnect()) {
                    binding.chartView.setNormalModeView(true);
                } else {
                    binding.chartView.setNormalModeView(false);
                }
            }

            @Override
            public void onEntryDeselected(RealmTemperatureData tempInCen) {
                System.out.println(">>> 警告 MonitorAccountActivity不應該觸發此程式碼");
            }

            @Override
            public void onDegreeChanged(AppPreferences.TemperatureUnit unit) {
                // The stored unit for this user is flipped, the axes are redrawn in the unit the
                // chart reports, and the alert limit lines and stats are redrawn to match.
                TemperatureUnitStore.INSTANCE.toggleFahrenheit(monitorUser.getLoginName());
                binding.chartView.applyAxisRange(binding.chartView.isCompactScale(),unit);
                updateAlertRange();
                binding.chartView.updateStatsLayout();
            }

            @Override
            public void onMarkerVisibilityChanged(boolean markerViewVisible) {
            }

            @Override
            public void onMarkerRight() {
                // Paging forward needs at least one loaded record to take its time from.
                if (historyData.size() == 0) {
                    return;
                }
                // Example: if latestTime is "153000" and the last loaded record is at 14:20:05,
                // 153000 − 142005 = 10995 > 0, so records after "142005" are fetched. When the two
                // are equal the difference is 0 and nothing is loaded.
                String timeString = DateFormatCache.INSTANCE.formatDate("HHmmss",historyData.get
                        (historyData.size() - 1).getRecordTime());
                if (Integer.parseInt(latestTime) - Integer.parseInt(timeString) <= 0) {
                    return;
                }
                subscriptions.add(loadHistory(HistoryQueryMode.AFTER_TIME, timeString));
            }

            @Override
            public void onMarkerLeft() {
                if (historyData.size() == 0) {
                    return;
                }
                // Example: if earliestTime is "080000" and the first loaded record is "091500",
                // 80000 − 91500 < 0, so records before "091500" are fetched. Once the first loaded
                // record is the day's earliest, the difference is 0 and paging stops.
                String timeString = DateFormatCache.INSTANCE.formatDate("HHmmss",historyData.get
                        (0).getRecordTime());
                if (Integer.parseInt(earliestTime) - Integer.parseInt(timeString) >= 0) {
                    return;
                }
                subscriptions.add(loadHistory(HistoryQueryMode.BEFORE_TIME, timeString));
            }
        });

        // The default picture is shown first so the view is filled while the cached file is looked
        // up. A NoSuchElementException means there is no cached picture and keeps the default.
        // Other errors are only printed.
        CacheHelper.INSTANCE.loadResourceImage(this, R.drawable.user_default_image, binding
                .photoImage);
        CacheHelper.INSTANCE.
                loadCachedFile(this, monitorUser.getLoginName(), monitorUser
                        .getLoginName() + "_profile.jpg")
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof NoSuchElementException) {
                            CacheHelper.INSTANCE.loadResourceImage(
                                    MonitorAccountActivity.this, R.drawable.user_default_image,
                                    binding.photoImage);
                        } else {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(File file) {
                        setProfileImage(file);
                    }

                    public void setProfileImage(File file) {
                        CacheHelper.INSTANCE.loadFileImage(MonitorAccountActivity.this, file, binding
                                .photoImage);
                    }
                });



        // Same lookup as above, but for the logged-in user's picture, shown in the profile mask
        // view.
        CacheHelper.INSTANCE.
        loadResourceImage(this, R.drawable.user_default_image, binding.profileMask.getProfileImageView());
        CacheHelper.INSTANCE.
                loadCachedFile(this, loggedInUser.getLoginName(), loggedInUser
                        .getLoginName() + "_profile.jpg")
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof NoSuchElementException) {
                            CacheHelper.INSTANCE.loadResourceImage(
                                    MonitorAccountActivity.this, R.drawable.user_default_image,
                                    binding.profileMask.getProfileImageView());
                        } else {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onNext(File file) {
                        setProfileImage(file);
                    }

                    public void setProfileImage(File file) {
                        CacheHelper.INSTANCE.loadFileImage(MonitorAccountActivity.this, file, binding.profileMask.getProfileImageView());
                    }
                });

        // Only bus events whose timestamp equals 2002 trigger a fresh LATEST load. Each one adds
        // another subscription to the composite.
        subscriptions.add(RxEventBus.INSTANCE
                .observeType(TimestampedData.class)
                .filter(new Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData event) {
                        return event.getTimestamp() == 2002L;
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {
                        subscriptions.add(loadHistory(HistoryQueryMode.LATEST, null));
                    }
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header texts, status and limit lines without rebuilding the chart, since
        // resetChart is passed false.
        refreshViews(true, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop and any pending loads before the activity is torn down.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    private void refreshViews(boolean refreshAlerts, boolean withChart) {
        binding.toolbarTitle.setText(monitorUser.getDisplayName());
        binding.dateTextView.setText(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd",
                queryDate));
        binding.dataText.setText(String.format("%s\n%s",
                TemperatureConverter.formatBirthdayInfo(this, monitorUser.getBirthday(), monitorUser.getGender()),
                TemperatureConverter.formatGenderInfo(this, monitorUser.getBirthday(), monitorUser.getGender())));

        binding.connectionStatusImageView.setSelected(monitorUser.isConnect());
        binding.connectionStatusTextView.setText(getString(monitorUser.isConnect() ? R.string.MONITOR_ACCOUNT_CONNECTED : R.string.MONITOR_ACCOUNT_DISCONNECTED));
        // The battery icon is hidden when the user is disconnected. When connected,
        // TemperatureConverter.setBatteryLevel is given the view and the voltage.
        if (monitorUser.isConnect()) {
            TemperatureConverter.setBatteryLevel(monitorUser.getVoltage(), binding.batteryImageView);
        } else {
            binding.batteryImageView.setVisibility(View.INVISIBLE);
        }

        // Limit lines come from monitorUser's alert fields, which loads copy from the newest
        // reading, so callers pass true after a load to redraw them.
        if (refreshAlerts) {
            updateAlertRange();
        }
        if (withChart) {
            resetChart();
        }
    }

    private void updateAlertRange() {
        // The limits are stored in centigrade as doubles and cast to float for the chart.
        binding.chartView.setLimitLines(
                monitorUser.isHighAlertEnable(), (float)
                        monitorUser.getHighTemp(),
                monitorUser.isLowAlertEnable(),
                (float) monitorUser.getLowTemp());
    }

    private void resetChart() {
        // Clearing before reloading makes the chart redraw purely from historyData instead of
        // merging with the entries it already has.
        binding.chartView.clearChart();
        binding.chartView.reloadData();
    }

    /**
     * Builds one page query plus two single-record queries for the day's first and last records,
     * runs them on the group's "myTemperature" bucket, and emits one list of converted readings.
     */
    private Observable<List<RealmTemperatureData>> queryHistory
            (MonitorKiiUser user, HistoryQueryMode mode, String timeString) {

        // The page query only keeps records marked connected, while the earliest and latest
        // queries take every record of the day, so the latest one can be a disconnect record.
        KiiGroup group = KiiGroup.withId(user.getGroupId());
        Query2 dataQuery2;
        // Every page is limited by setLimit(100). onNext re-sorts by record time, so the ordering calls
        // here only decide which 100 records of the day are kept.
        if (mode == HistoryQueryMode.LATEST) {
            dataQuery2 = new Query2(Clause.and(
                    Clause.equalTo("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd",queryDate)),
                    Clause.equalTo("isConnect", "true")));
            dataQuery2.orderByDescending("time");
            dataQuery2.setLimit(100);
        } else if (mode == HistoryQueryMode.BEFORE_TIME) {
            dataQuery2 = new Query2(Clause.and(
                    Clause.equalTo("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd",queryDate)),
                    Clause.lessThan("time", timeString),
                    Clause.equalTo("isConnect", "true")));
            dataQuery2.orderByDescending("time");
            dataQuery2.setLimit(100);
        } else {
            dataQuery2 = new Query2(Clause.and(
                    Clause.equalTo("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd",queryDate)),
                    Clause.greaterThan("time", timeString),
                    Clause.equalTo("isConnect", "true")));
            dataQuery2.orderByAscending("time");
            dataQuery2.setLimit(100);
        }

        // Ascending order with limit 1 returns the day's first record, which sets earliestTime for
        // marker paging.
        Query2 earliestQuery = new Query2(Clause.equalTo("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd",queryDate)));
        earliestQuery.orderByAscending("time");
        earliestQuery.setLimit(1);

        Query2 latestQuery = new Query2(Clause.equalTo("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd",queryDate)));
        latestQuery.orderByDescending("time");
        latestQuery.setLimit(1);

        Observable<KiiModel> dataObservable = KiiRepository.INSTANCE
                .queryGroupObjects(group, "myTemperature", false, dataQuery2);
        Observable<KiiModel> earliestObservable = KiiRepository.INSTANCE
                .queryGroupObjects(group, "myTemperature", false, earliestQuery);
        Observable<KiiModel> latestObservable = KiiRepository.INSTANCE
                .queryGroupObjects(group, "myTemperature", false, latestQuery);

       // zip waits until all three queries have emitted, then runs this function once with their
       // results.
       return Observable.zip(dataObservable, earliestObservable, latestObservable,

                new Func3<KiiModel, KiiModel, KiiModel, List<KiiObject>>() {
                    @Override
                    public List<KiiObject> call(KiiModel dataModel,
                                                  KiiModel earliestModel,
                                                  KiiModel latestModel) {

                        // A day with no records leaves the previous earliestTime and latestTime
                        // unchanged.
                        if (earliestModel.getObjects().size() == 1) {
                            earliestTime = earliestModel.getObjects().get(0).getString("time");
                        }
                        if (latestModel.getObjects().size() == 1) {
                            KiiObject latestObject = latestModel.getObjects().get(0);
                            latestTime = latestObject.getString("time");

                            // A latest record flagged disconnected marks the user offline
                            // regardless of when it was created.
                            if (latestObject.getString("isConnect").equals("false")) {
                                user.setConnect(false);
                                // 若狀態為false則不做時間比對
                            } else {
                                // Example: if getUploadIntervalSeconds returns 60 and the record
                                // was created 65 s ago, 65 < 70 and the user counts as connected.
                                // At 75 s the user counts as disconnected. Math.abs makes a
                                // creation time ahead of the device clock count the same way.
                                long timeDiffInMillis = latestObject.getCreatedTime() - System.currentTimeMillis();
                                long timeDiffInSeconds = Math.abs(timeDiffInMillis) / 1000;
                                boolean connected = timeDiffInSeconds < 10 + TemperatureConverter.getUploadIntervalSeconds(latestObject.getString("interval"));
                                user.setConnect(connected);
                            }
                        }

                        // return history data
                        return dataModel.getObjects();
                    }
                })
                .flatMap(new Func1<List<KiiObject>, Observable<KiiObject>>() {
                    @Override
                    public Observable<KiiObject> call(List<KiiObject> kiiObjects) {
                        // The page's objects are split into single objects so each can be
                        // converted, then gathered back by toList.
                        return Observable.from(kiiObjects);
                    }
                })
                .map(new Func1<KiiObject, RealmTemperatureData>() {
                    @Override
                    public RealmTemperatureData call(KiiObject kiiObject) {
                        RealmTemperatureData data = new RealmTemperatureData();
                        // A new random id is made on every conversion, so the same cloud record
                        // loaded twice gets two different ids.
                        data.setId(UUID.randomUUID().toString());
                        data.setUserLoginName(user.getLoginName());
                        // The date and time fields are joined into one 14-digit yyyyMMddHHmmss
                        // string before parsing.
                        String recordDateString = kiiObject.getString("date") + kiiObject.getString("time");
                        data.setRecordTime(DateFormatCache.INSTANCE.getFormatter("yyyyMMddHHmmss").parseDateTime(recordDateString).toDate());
                        data.setTempInCentigrade(Double.parseDouble(kiiObject.getString("temperature")));
                        data.setHighTempInCentigrade(Double.parseDouble(kiiObject.getString("highTemp")));
                        data.setLowTempInCentigrade(Double.parseDouble(kiiObject.getString("lowTemp")));
                        data.setHighTempAlertEnable(kiiObject.getString("highAlert").equals("yes"));
                        data.setLowTempAlertEnable(kiiObject.getString("lowAlert").equals("yes"));
                        data.setInterval(kiiObject.getString("interval"));
                        data.setVoltage(Double.parseDouble(kiiObject.getString("voltage")));
                        // The field holds seconds. Multiplying by 1000L makes the product a long,
                        // so millisecond values past the int range do not wrap.
                        data.setSessionStartTime(new Date(Integer.parseInt(kiiObject.getString("sessionStartTime")) * 1000L));
                        data.setLocationLatitude(kiiObject.getGeoPoint("location").getLatitude());
                        data.setLocationLongitude(kiiObject.getGeoPoint("location").getLongitude());
                        // The address is optional: any exception from reading it stores an empty
                        // string instead.
                        try {
                            data.setAddress(kiiObject.getString("address"));
                        } catch (Exception ex) {
                            data.setAddress("");
                        }
                        // Marked as already on the cloud because it was read from there.
                        data.setAlreadyOnCloud(true);

                        return data;
                    }
                })
                .toList();
    }

    /**
     * Queries on the io scheduler and handles results on the main thread. onNext replaces
     * historyData and onCompleted rebuilds the chart, so a failed load leaves the previous data
     * and chart in place.
     */
    private Subscription loadHistory(HistoryQueryMode mode, String timeString) {
        binding.chartView.setLoading(true);
        return queryHistory(monitorUser, mode, timeString)
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<RealmTemperatureData>>() {

                    @Override
                    public void onCompleted() {
                        refreshViews(true, true);
                        // After a LATEST or BEFORE_TIME page the chart highlights its current
                        // entry. After an AFTER_TIME page it highlights the first entry instead.
                        if (mode == HistoryQueryMode.LATEST ||
                                mode == HistoryQueryMode.BEFORE_TIME) {
                            binding.chartView.highlightCurrentEntry();
                        } else if (mode == HistoryQueryMode.AFTER_TIME) {
                            binding.chartView.highlightFirstEntry();
                        }
                        binding.chartView.setLoading(false);
                        // Dismissing here also closes a dialog left open by sendForceUpload.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        binding.chartView.setLoading(false);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onNext(List<RealmTemperatureData> data) {
                        // The list is replaced rather than appended, so marker paging shows one
                        // page of up to 100 records at a time.
                        historyData.clear();
                        Collections.sort(data, new Comparator<RealmTemperatureData>() {
                            @Override
                            public int compare(RealmTemperatureData lhs, RealmTemperatureData rhs) {
                                return lhs.getRecordTime().compareTo(rhs.getRecordTime());
                            }
                        });
                        // Only a LATEST load adopts the newest reading's time, alert settings,
                        // temperature mask and address. latestTime here comes from the newest
                        // connected record, which can be earlier than the one queryHistory stored.
                        if (mode == HistoryQueryMode.LATEST && data.size() > 0) {
                            RealmTemperatureData latestData = data.get(data.size() - 1);
                            latestTime = DateFormatCache.INSTANCE.formatDate("HHmmss",latestData.getRecordTime());
                            monitorUser.setHighAlertEnable(latestData.isHighTempAlertEnable());
                            monitorUser.setHighTemp(latestData.getHighTempInCentigrade());
                            monitorUser.setLowAlertEnable(latestData.isLowTempAlertEnable());
                            monitorUser.setLowTemp(latestData.getLowTempInCentigrade());
                            TempResourceModel model = TemperatureConverter.forTemperature(false,
                                    latestData.getTempInCentigrade());
                            binding.photoMaskImage.setImageResource(model.maskResId);
                            binding.locationText.setText(latestData.getAddress());
                        }
                        historyData.addAll(data);
                    }
                });
    }

    /**
     * Emits once 30 s after subscribing. repeatWhen resubscribes as soon as a cycle completes, so
     * a cycle starts about every 30 s plus the query time. retry resubscribes after any error, and
     * doOnError logs it first, so the loop runs until unsubscribed in onDestroy.
     */
    private Subscription startPeriodicRefresh() {
        return Observable
                .just("DUMMY")
                .delay(30, TimeUnit.SECONDS)
                .flatMap(new Func1<String, Observable<MonitorKiiUser>>() {
                    @Override
                    public Observable<MonitorKiiUser> call(String dummy) {
                        return Observable.just(monitorUser);
                    }
                })
                .flatMap(new Func1<MonitorKiiUser, Observable<List<RealmTemperatureData>>>() {
                    @Override
                    public Observable<List<RealmTemperatureData>> call(MonitorKiiUser user) {
                        if (liveMode) {
                            return queryHistory(user, HistoryQueryMode.LATEST, null);
                        } else {
                            // Emitting null instead of querying keeps the cycle completing, so the
                            // loop keeps repeating while no live data is fetched.
                            return Observable.just(null);
                        }
                    }
                })
                .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Void> observable) {
                        return observable.asObservable();
                    }
                })
                .doOnError(new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                })
                .retry()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<RealmTemperatureData>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onNext(List<RealmTemperatureData> data) {
                        if (data == null || data.isEmpty()) {
                            return;
                        }
                        // A result that arrives after an entry was selected is dropped, so the
                        // chart stays on that entry; in live mode it brings the newest readings.
                        if (!liveMode) {
                            return;
                        }
                        // The poll applies a full LATEST page, like a LATEST load, but leaves the
                        // photo mask, location text and latestTime field alone.
                        Collections.sort(data, new Comparator<RealmTemperatureData>() {
                            @Override
                            public int compare(RealmTemperatureData lhs, RealmTemperatureData rhs) {
                                return lhs.getRecordTime().compareTo(rhs.getRecordTime());
                            }
                        });
                        historyData.clear();
                        historyData.addAll(data);
                        // The newest reading's alert settings become the user's, so refreshViews
                        // below redraws the limit lines from them.
                        monitorUser.setHighAlertEnable(data.get(data.size()-1).isHighTempAlertEnable());
                        monitorUser.setHighTemp(data.get(data.size()-1).getHighTempInCentigrade());
                        monitorUser.setLowAlertEnable(data.get(data.size()-1).isLowTempAlertEnable());
                        monitorUser.setLowTemp(data.get(data.size()-1).getLowTempInCentigrade());

                        refreshViews(true, true);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The newest temperature is set on monitorUser before both users are
                        // handed to the alert manager.
                        monitorUser.setTemperature(data.get(data.size() - 1).getTempInCentigrade());
                        notifier.checkMonitorAlert(MonitorAccountActivity.this, loggedInUser, monitorUser);
                    }
                });
    }

    /**
     * Shows the progress dialog, resolves the monitored user's cloud account by login name, then
     * sends a "forceUpload" message from the logged-in user to the topic "contact_" plus that
     * username.
     */
    private void sendForceUpload() {
        progressDialog.show();
        subscriptions.add(KiiRepository.INSTANCE.
                fetchUserByName(monitorUser.getLoginName())
                .flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User kiiUser) {
                        TempPalData data = new TempPalData("forceUpload",
                                monitorUser.getLoginName(), loggedInUser.getLoginName());
                        return KiiRepository.INSTANCE.
                                sendTopicMessageWithData(kiiUser, "contact_" + kiiUser.getUsername(),
                                        null,
                                        "TempPalData",
                                        data.toString(),
                                        "action", data.getAction(),
                                        "target", data.getTarget(),
                                        "source", data.getSource()
                                );
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only a failure dismisses the dialog here. After a successful send it
                        // stays open until a later load or poll dismisses it, or the user cancels
                        // it, which onCreate allows.
                        progressDialog.dismiss();
                        System.out.println(">>>error:" + e.getMessage());
                    }

                    @Override
                    public void onNext(User kiiUser) {
                    }
                }));
    }

}
