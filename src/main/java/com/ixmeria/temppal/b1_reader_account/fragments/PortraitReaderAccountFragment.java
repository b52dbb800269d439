/*
 * Shows one reader account's temperature readings for a chosen day as a chart, together with the
 * paired device's connection and battery state, the last known address, notification badges and a
 * slide-down menu that opens the account's other screens. onCreateView binds the views, wires the
 * chart and button listeners, and subscribes to a date subject, to event-bus streams keyed by
 * fixed codes and to network connectivity. onResume reloads the user and resets the date to today
 * unless the history screen just returned a date, then starts the badge, address and profile-image
 * loads. Almost every change ends in refreshUi, which first looks up the user's connected device
 * wrapper and then refreshes only the UI parts whose flags are true. Date changes go through
 * dateSubject, so the date label, the live-mode rule and the chart data are updated in one place,
 * and most subscriptions collect in one CompositeSubscription released in onDestroy.
 */
package com.ixmeria.temppal.b1_reader_account.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b2_account_info.AccountInfoActivity;
import com.ixmeria.temppal.b4_location.LocationActivity;
import com.ixmeria.temppal.b5_note.EditNoteActivity;
import com.ixmeria.temppal.b6_history_data.HistoryDataActivity;
import com.ixmeria.temppal.c2_setting.SettingActivity;
import com.ixmeria.temppal.c3_alert.AlertActivity;
import com.ixmeria.temppal.c4_medicine_reminder.MedicineReminderActivity;
import com.ixmeria.temppal.c5_weetag_info.WeeTagInfoActivity;
import com.ixmeria.temppal.bbt.BbtActivity;
import com.ixmeria.temppal.d.DateSelectDialog;
import com.ixmeria.temppal.d.TemperatureAlertDialog;
import com.ixmeria.temppal.e1_friendl_list.FriendListActivity;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivity;
import com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivity;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.DisplayUtils;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.GoogleMapLocationResult;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AddressResolver;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.LocationTracker;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.ixmeria.temppal.service.TemperatureSyncManager;
import com.ixmeria.temppal.view.CustomBadge;
import com.ixmeria.temppal.view.CustomMenuGridView;
import com.ixmeria.temppal.view.ReaderAccountChartScaleView;
import com.ixmeria.temppal.view.ReaderAccountChartView;
import com.ixmeria.temppal.view.ReaderAccountEditNoteView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import javax.inject.Inject;

import rx.schedulers.Schedulers;

/**
 * Fragment for one user, chosen by the login name in the hosting activity's intent. selectedDate
 * holds the day being shown, including a time of day; apart from its first value, every change
 * replaces it and then pushes the new value into dateSubject. refreshChartMode turns live mode off
 * whenever that day is not today or no device wrapper is connected for the user.
 */
public class PortraitReaderAccountFragment extends Fragment {
    /** state */
    private org.joda.time.DateTime selectedDate;
    /**
     * Read from the activity intent; it keys the user lookup, the note intents and the filter on
     * incoming temperature records.
     */
    private String loginName;
    /**
     * User record from RealmDataStore; replaced on each onResume and saved back after threshold or
     * unit changes made from the chart.
     */
    private RealmKiiUser kiiUser;

    /**
     * Connected wrapper for kiiUser, or null, as found by the last refreshUi call; the 1005
     * handler reads this cached value rather than looking it up again.
     */
    private BluetoothGattWrapper gattWrapper;
    /**
     * Records currently plotted. The same list object is handed to the chart in onCreateView and
     * is later cleared and refilled in place, never replaced by a new list.
     */
    private List<RealmTemperatureData> temperatureDataList = new ArrayList<>();
    /**
     * True when the last refreshUi found a connected wrapper; the connection, battery and
     * chart-mode refreshes read it.
     */
    private boolean connected = false;
    /**
     * Being a BehaviorSubject, it delivers its current value at subscription, so the first date
     * update already runs inside onCreateView.
     */
    private rx.subjects.BehaviorSubject<org.joda.time.DateTime> dateSubject;
    /**
     * Mode applied by the filter in refreshChartData; marker views are enabled only in LIVE.
     */
    private ReaderAccountChartScaleView.ScaleMode chartScaleMode = ReaderAccountChartScaleView.ScaleMode.LIVE;

    /** injected dependencies */
    @Inject BleManager gattRepository;
    /**
     * Starts a session sync when an incoming record of this user raises an alert.
     */
    @Inject TemperatureSyncManager recordSaver;
    /**
     * Checks each incoming record of this user against its alert settings, and shows the
     * connectivity warning.
     */
    @Inject TemperatureAlertManager alertHelper;
    /**
     * Only stopped here, in onDestroy.
     */
    @Inject LocationTracker locationHelper;
    /**
     * Supplies the reader user id passed to the login-status check on each resume.
     */
    @Inject
    AppPreferences readerSession;

    /** rx */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    /** UI */
    private TextView toolbarTitle, connectionStatusText, dataText, dateTextView, locationText;
    private ImageView photoImage, photoMaskImage, batteryImage, connectionStatusImage;
    private ImageButton dateSelectButton, dataLogButton, dateLeftButton, dateRightButton, resolutionButton, moreButton;
    private ReaderAccountChartView chartView;
    /**
     * Shows the count from countNotifications, or 0 when that stream fails.
     */
    private CustomBadge badgeView;
    private RelativeLayout locationLayout;
    /**
     * Shown behind the open menu; a tap on it closes the menu.
     */
    private View transparentView;
    /**
     * Overlay showing an existing note; while it is visible, deselecting a chart entry does
     * nothing, and each onResume hides it.
     */
    private ReaderAccountEditNoteView editNoteView;
    private ReaderAccountChartScaleView chartScaleView;
    /**
     * Slide-down grid whose positions 0 to 7 open screens in openMenuItem; items 0 to 2 follow
     * network state and items 0 and 1 carry badges.
     */
    private CustomMenuGridView menuGridView;

    /**
     * Set by onActivityResult when the history screen returns a date, so the following onResume
     * keeps that date and scale mode instead of resetting to today; onResume clears it again.
     */
    private boolean skipDateReset = false;

    /**
     * Builds the screen once per view creation: loads the user, binds views, configures the chart
     * and registers every listener and stream; later updates all route through refreshUi.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reader_account, container, false);

        // Injection has to precede the subscriptions below, because their handlers call refreshUi,
        // which uses gattRepository.
        MyApp.getAppComponent().inject(this);

        /** prepare data */
        loginName = getActivity().getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        // The result is used without a null check throughout, so the intent must carry the login
        // name of a stored user.
        kiiUser = RealmDataStore.INSTANCE.getUserByLoginName(loginName);

        bindViews(rootView);

        // The date subject created below takes this value as its initial one.
        selectedDate = org.joda.time.DateTime.now();

        // Default photo first; onResume may replace it with the cached profile image.
        CacheHelper.INSTANCE.loadResourceImage(getActivity(), R.drawable.user_default_image, photoImage);

        /** setup view*/
        chartView.setKiiUser(kiiUser);
        chartView.setMarkerViewEnable(true);
        chartView.showTemperature(true, 0d);
        // The list is still empty here and is filled by refreshChartData when the date subject
        // first emits.
        chartView.setRealmTemperatureDatas(temperatureDataList);
        chartView.setCharViewListener(new ReaderAccountChartView.ChartViewListener() {
            // Switching back to live reloads the whole selected day without the scale-mode filter,
            // unlike refreshChartData, highlights the current entry, and then refreshes only the
            // chart mode. That refresh turns live mode off again if the day is not today or
            // nothing is connected.
            @Override
            public void onLiveToggle() {
                chartView.setInLiveMode(true);

                List<RealmTemperatureData> data = RealmDataStore.INSTANCE
                        .getTemperatureDataOnDay(kiiUser.getLoginName(), selectedDate);

                temperatureDataList.clear();
                temperatureDataList.addAll(data);

                chartView.highlightCurrentEntry();

                refreshUi(false, false, true, false, false);
            }

            // Selecting a point leaves live mode and tints the photo mask by that record's
            // temperature instead of the day's last one.
            @Override
            public void onEntrySelected(RealmTemperatureData data) {
                chartView.setInLiveMode(false);
                refreshUi(false, false, true, false, false);

                photoMaskImage.setImageResource(TemperatureConverter
                        .forTemperature(false, data.getTempInCentigrade()).maskResId);
            }

            // Deselecting a point acts on it. A record with a note is shown in the overlay with
            // the medicine icon, looked up by resource name, and a record without one opens the
            // note editor. Nothing happens while the overlay is already visible.
            @Override
            public void onEntryDeselected(RealmTemperatureData data) {
                if (editNoteView.getVisibility() == View.VISIBLE) {
                    return;
                }

                if (data.isHasNote()) {
                    editNoteView.showRecord(data, loginName, getResources().getIdentifier("ic_medicine_red", "drawable", getActivity().getPackageName()));
                } else {
                    openEditNote(data);
                }
            }

            @Override
            public void onMarkerLeft() {

            }

            @Override
            public void onMarkerRight() {

            }

            // Opens a quick dialog seeded with the high or the low threshold, matching the marker
            // that changed. A value set there goes into that threshold, is saved, and only the
            // limit lines are redrawn. The full-settings link opens AlertActivity for the same
            // user.
            @Override
            public void onMarkerVisibilityChanged(final boolean isHighMarker) {
                TemperatureAlertDialog dialog = new TemperatureAlertDialog(getActivity(),
                        isHighMarker ?
                                kiiUser.getHighTempInCentigrade() :
                                kiiUser.getLowTempInCentigrade(),
                        kiiUser.getUserPreferDegree());
                dialog.setListener(new TemperatureAlertDialog.QuickAlertListener() {
                    @Override
                    public void onTempSet(double centigrade) {
                        if(isHighMarker) {
                            kiiUser.setHighTempInCentigrade(centigrade);
                        } else {
                            kiiUser.setLowTempInCentigrade(centigrade);
                        }

                        RealmDataStore.INSTANCE.saveUser(kiiUser);
                        refreshUi(false, false, false, true, false);
                    }

                    @Override
                    public void onFullSettingClick() {
                        Intent intent = new Intent(getActivity(), AlertActivity.class);
                        intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", kiiUser.getLoginName());
                        startActivity(intent);
                    }
                });
                dialog.show();
            }

            // Saves the new unit, then re-applies the axis range in that unit while keeping the
            // current compact setting. It redraws the limit lines from the thresholds in the
            // preferred degree and updates the stats block.
            @Override
            public void onDegreeChanged(AppPreferences.TemperatureUnit newScale) {
                kiiUser.setUserPreferDegree(newScale);
                RealmDataStore.INSTANCE.saveUser(kiiUser);

                chartView.applyAxisRange(chartView.isCompactScale(), newScale);
                refreshTempAlerts();
                chartView.updateStatsLayout();
            }
        });

        /** handle all rx events */
        dateSubject = rx.subjects.BehaviorSubject.create(selectedDate);
        // As the first subscriber, it runs updateDate at once with the initial date and then again
        // on each later date.
        subscriptions.add(dateSubject.subscribe(new rx.Subscriber(){
            @Override
            public void onNext(Object o) {
                updateDate((org.joda.time.DateTime) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                System.out.println(">>>>>Error:" + e.getMessage());
            }

            // For a day other than today, live mode is switched off before refreshUi, so
            // refreshChartMode shows the normal view; chart mode and data refresh together.
            // Example: stepping back from today to yesterday sets the label to yesterday in
            // yyyy-MM-dd form, clears live mode and reloads yesterday's records.
            public void updateDate(org.joda.time.DateTime date) {
                dateTextView.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", date));

                if(!TemperatureConverter.isSameDay(date.toDate(), new Date())) {
                    chartView.setInLiveMode(false);
                }
                refreshUi(false, false, true, false, true);
            }
        }));

        /** RxBus for UI update when the device's connectivity states */
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1(){

                    @Override
                    public Object call(Object o) {
                        return
                                isConnectivityEvent((TimestampedData) o);
                    }

                    // Passes bus events whose timestamp field equals 1000 or 1001; here the field
                    // is compared against fixed codes rather than used as a time.
                    public Boolean isConnectivityEvent(TimestampedData data) {
                        return
                                data.getTimestamp() == 1000L
                                        || data.getTimestamp() == 1001L;
                    }
                })
                .subscribe(new rx.functions.Action1(){
                    @Override
                    public void call(Object o) {
                        handleConnectivityEvent((TimestampedData) o);
                    }

                    // Both codes refresh the connection status, the battery and the chart mode.
                    // For code 1001 the payload is cast to BluetoothGattWrapper. A warning with
                    // the connectivity-failure text is shown only when that wrapper belongs to
                    // this user and the user has connectivity alerts enabled.
                    public void handleConnectivityEvent(TimestampedData timestampedData) {
                        refreshUi(true, true, true, false, false);

                        if(timestampedData.getTimestamp() == 1001L) {
                            BluetoothGattWrapper wrapper = (BluetoothGattWrapper) timestampedData.getData();
                            if(wrapper.getUserLoginName().equals(kiiUser.getLoginName())) {
                                if(kiiUser.isConnectivityAlertEnable()) {
                                    alertHelper.showWarning(getActivity(), kiiUser, getString(R.string.CONNECTIVITY_FAILURE));
                                }
                            }
                        }
                    }
                }));

        /** RxBus for UI update when the gatt update */
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1(){
                    @Override
                    public Object call(Object o) {
                        return
                                isCode1006((TimestampedData) o);
                    }

                    public Boolean isCode1006(TimestampedData data) {
                        return data.getTimestamp() == 1006L;
                    }
                })
                .subscribe(new rx.functions.Action1(){
                    @Override
                    public void call(Object o) {
                        handleCode1006((TimestampedData) o);
                    }

                    // Code 1006 refreshes the battery icon alone, after re-reading the wrapper.
                    public void handleCode1006(TimestampedData timestampedData) {
                        refreshUi(false, true, false, false, false);
                    }
                }));

        /** RxBus for UI update when the device has been updated */
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1(){
                    @Override
                    public Object call(Object o) {
                        return
                                isCode1004((TimestampedData) o);
                    }

                    public Boolean isCode1004(TimestampedData data) {
                        return data.getTimestamp() == 1004L;
                    }
                })
                .subscribe(new rx.functions.Action1(){
                    @Override
                    public void call(Object o) {
                        handleCode1004((TimestampedData)o);
                    }

                    // Ignores wrappers of other users. For this user it first refreshes the chart
                    // mode, so the live flag checked next reflects the current connection and
                    // date. Then, in live mode, it shows the wrapper's latest reading and tints
                    // the photo mask for it.
                    public void handleCode1004(TimestampedData timestampedData) {
                        BluetoothGattWrapper wrapper = (BluetoothGattWrapper) timestampedData.getData();
                        if(!wrapper.getUserLoginName().equals(kiiUser.getLoginName())) {
                            return;
                        }
                        refreshUi(false, false, true, false, false);

                        if(chartView.isInLiveMode()) {
                            chartView.showTemperature(false, wrapper.getLatestTempInCentigrade());

                            photoMaskImage.setImageResource(TemperatureConverter
                                    .forTemperature(false, wrapper.getLatestTempInCentigrade()).maskResId);
                        }
                    }
                }));

        /** RxBus for new temperature data */
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1(){
                    @Override
                    public Object call(Object o) {
                        return
                                isCode1005((TimestampedData) o);
                    }

                    public Boolean isCode1005(TimestampedData data) {
                        return data.getTimestamp() == 1005L;
                    }
                })
                .subscribe(new rx.functions.Action1(){
                    @Override
                    public void call(Object o) {
                        handleCode1005((TimestampedData) o);
                    }

                    public void handleCode1005(TimestampedData timestampedData) {
                        RealmTemperatureData data = (RealmTemperatureData) timestampedData.getData();

                        // The alert check runs for this user's 1005 records, before the chart
                        // filter below. A session sync is started only when the check reports an alert.
                        boolean hasAlert = data.getUserLoginName().equals(kiiUser.getLoginName())
                                && alertHelper.checkTemperatureAlert(getActivity(), kiiUser, data);

                        if(hasAlert){
                            // The wrapper passed is the one findAnyWrapper returns for the
                            // record's login name, not the cached gattWrapper.
                            recordSaver.syncSession(
                                    getActivity(),
                                    kiiUser.getReaderUserId(),
                                    kiiUser,
                                    gattRepository.findAnyWrapper(data.getUserLoginName()),
                                    true);
                        }

                        // The record is appended only when every condition holds: a wrapper was
                        // connected at the last refreshUi, the record is this user's, the wrapper
                        // can save, the chart is live and the record falls on the selected day. No
                        // scale-mode filter is applied here, unlike refreshChartData.
                        if(gattWrapper != null && data.getUserLoginName().equals(loginName)
                                && gattWrapper.isSaveAvailable()
                                && chartView.isInLiveMode()
                                && TemperatureConverter.isSameDay(data.getRecordTime(), selectedDate.toDate())) {
                            temperatureDataList.add(data);
                            chartView.addLatestEntry(true);
                        }
                    }
                }));

        /** update menu states rx */
        subscriptions.add(com.github.pwittchen.reactivenetwork.library.ReactiveNetwork.observeNetworkConnectivity(getActivity())
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber(){
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        updateMenuStates((com.github.pwittchen.reactivenetwork.library.Connectivity) o);
                    }

                    // Items 0, 1 and 2 are enabled only while the reported state is CONNECTED; any
                    // other state disables them. Connectivity is observed on the IO scheduler and
                    // delivered on the main thread because views change. After an error no more
                    // states arrive, so the items keep their last state until onResume sets them
                    // again.
                    public void updateMenuStates(com.github.pwittchen.reactivenetwork.library.Connectivity timestampedVariantData) {
                        menuGridView.setItemEnabled(0, timestampedVariantData.getState() == NetworkInfo.State.CONNECTED);
                        menuGridView.setItemEnabled(1, timestampedVariantData.getState() == NetworkInfo.State.CONNECTED);
                        menuGridView.setItemEnabled(2, timestampedVariantData.getState() == NetworkInfo.State.CONNECTED);
                    }
                }));

        /** bind all button events */
        dateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No lower bound: each tap moves one day back, keeping the time of day.
                selectedDate = selectedDate.minusDays(1);
                dateSubject.onNext(selectedDate);
            }
        });

        dateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right arrow stops at today, so the selected day never moves into the future;
                // the date picker keeps the same limit through setMaxDate.
                if(TemperatureConverter.isSameDay(selectedDate.toDate(), new Date())) {
                    return;
                }

                selectedDate = selectedDate.plusDays(1);
                dateSubject.onNext(selectedDate);
            }
        });

        // 打開本地定位地圖
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chart's temperature text is parsed with Double.valueOf, so it must hold a
                // plain number when the location layout is tapped; the user's preferred unit goes
                // along with it.
                Intent intent = new Intent(getActivity(), LocationActivity.class);
                intent.putExtra("INTENT_MAP_FLAG", "INTENT_LOCAL");
                intent.putExtra("TEMP", Double.valueOf(chartView.getTempTextViewString()));
                intent.putExtra("INTENT_PREFER_DEGREE", kiiUser.getUserPreferDegree());
                startActivity(intent);
            }
        });

        //開啟本地顯示個人資訊
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AccountInfoActivity.class);
                intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", kiiUser.getLoginName());
                startActivity(intent);
            }
        });

        /** 開啟資料紀錄按鈕 */
        dataLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HistoryDataActivity.class);
                intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", kiiUser.getLoginName());
                intent.putExtra("INTENT_CURRENT_DATE", selectedDate.toDate());
                // Request code 1900 lets onActivityResult recognise the date returned by the
                // history screen.
                startActivityForResult(intent, 1900);
            }
        });
        /** 開啟日期選擇按鈕 */
        dateSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DateSelectDialog dialog = new DateSelectDialog(getContext(), new DatePickerDialog.OnDateSetListener(){
                    // DatePicker months are zero-based while Joda's withDate expects 1 to 12, so
                    // month goes to Calendar as it is and plus one to withDate. Picking the third
                    // month gives month 2, Calendar.set(year, 2, day) and withDate(year, 3, day).
                    // Choosing the day already shown emits nothing. withDate keeps selectedDate's
                    // time of day.
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar temp = Calendar.getInstance();
                        temp.set(year, month, dayOfMonth);

                        if(TemperatureConverter.isSameDay(temp.getTime(), selectedDate.toDate())) {
                            return;
                        }

                        selectedDate = selectedDate.withDate(year, month+1, dayOfMonth);
                        dateSubject.onNext(selectedDate);

                    }
                }, selectedDate);

                // The picker cannot go past the current moment, matching the right-arrow limit.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the menu together with the transparent overlay. Opening slides it in
                // from half a screen above, and closing slides it half a screen upward, both over
                // 200 ms; for a 1920-pixel screen the offset is -960 pixels.
                if(menuGridView.getVisibility() == View.INVISIBLE) {
                    menuGridView.setVisibility(View.VISIBLE);
                    transparentView.setVisibility(View.VISIBLE);

                    TranslateAnimation animation = new TranslateAnimation(
                            0,
                            0,
                            0 - DisplayUtils.getScreenHeight(getActivity()) / 2,
                            0);
                    animation.setDuration(200);
                    menuGridView.setAnimation(animation);

                } else if(menuGridView.getVisibility() == View.VISIBLE) {
                    transparentView.setVisibility(View.INVISIBLE);
                    menuGridView.setVisibility(View.INVISIBLE);

                    TranslateAnimation animation = new TranslateAnimation(
                            0,
                            0,
                            0,
                            0 - DisplayUtils.getScreenHeight(getActivity()) / 2);
                    animation.setDuration(200);
                    menuGridView.setAnimation(animation);
                }
            }
        });

        resolutionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The chart itself holds the compact flag, which is read back here and again in
                // refreshChartData. Compact shows the high-resolution icon and otherwise the low
                // one.
                boolean compact = !chartView.isCompactScale();
                resolutionButton.setImageResource(compact ? R.drawable.btn_resolution_high : R.drawable.btn_resolution_low);
                chartView.applyAxisRange(compact, kiiUser.getUserPreferDegree());
            }
        });

        /** 圖表縮放按鈕*/
        chartScaleView.setListener(new ReaderAccountChartScaleView.ModeListener() {
            @Override
            public void onModeChanged(ReaderAccountChartScaleView.ScaleMode mode) {
                // A new scale mode leaves live mode and reloads the chart data, so
                // filterByScaleMode applies the new mode.
                chartView.setInLiveMode(false);
                chartScaleMode = mode;
                refreshUi(false, false, true, false, true);
            }
        });

        /** 功能圖表按鈕*/
        menuGridView.setCustomEventListener(new CustomMenuGridView.OnMenuItemClickListener(){
            @Override
            public void onMenuItemSelected(int position) {
                // The chosen screen is opened first, then the menu closes with the same upward
                // slide as the more button.
                openMenuItem(position);
                transparentView.setVisibility(View.INVISIBLE);
                menuGridView.setVisibility(View.INVISIBLE);

                TranslateAnimation animation = new TranslateAnimation(
                        0,
                        0,
                        0,
                        0 - DisplayUtils.getScreenHeight(getActivity())/2);
                animation.setDuration(200);
                menuGridView.setAnimation(animation);
            }
        });

        transparentView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Tapping outside the menu closes it with the same upward slide.
                transparentView.setVisibility(View.INVISIBLE);
                menuGridView.setVisibility(View.INVISIBLE);

                TranslateAnimation animation = new TranslateAnimation(
                        0,
                        0,
                        0,
                        0 - DisplayUtils.getScreenHeight(getActivity()) / 2);
                animation.setDuration(200);
                menuGridView.setAnimation(animation);
            }
        });

        // Edit opens the note editor for the shown record; hide only hides the overlay.
        editNoteView.setListener(new ReaderAccountEditNoteView.NoteActionListener(){
            @Override
            public void onEditClicked(RealmTemperatureData aData) {
                openEditNote(aData);
            }

            @Override
            public void onHideClicked() {
                editNoteView.setVisibility(View.GONE);
            }
        });

        return rootView;
    }

    /**
     * Identifies the record to the editor by its record time and the login name rather than by an
     * object. The activity is started with startActivity from the host activity, so no result
     * comes back to this fragment.
     */
    private void openEditNote(RealmTemperatureData data) {
        Date entryDate = data.getRecordTime();
        Intent intent = new Intent(getActivity(), EditNoteActivity.class);
        intent.putExtra("INTENT_ENTRY_DATE", entryDate);
        intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", loginName);
        getActivity().startActivity(intent);
    }

    /**
     * Runs on every return to the screen. It rechecks login status, reloads the user and fills the
     * profile text, then either resets to today in LIVE scale or keeps a date set by
     * onActivityResult. Finally it starts the badge, address and profile-image loads around a full
     * refresh.
     */
    @Override
    public void onResume() {
        super.onResume();

        /** update selected user */
        subscriptions.add(CacheHelper.INSTANCE
                .checkLoginStatus(getActivity(), loginName, readerSession.getReaderUserId()));
        // The user is reread on every resume and handed to the chart again, so the chart and
        // labels use the stored record as it is now.
        kiiUser = RealmDataStore.INSTANCE.getUserByLoginName(loginName);

        /** setup view*/
        chartView.setKiiUser(kiiUser);

        // Two lines of text: the first from formatBirthdayInfo and the second from
        // formatGenderInfo, both given the birthday and gender.
        String formattedInfo = TemperatureConverter
                .formatBirthdayInfo(getActivity(), kiiUser.getBirthday(), kiiUser.getGender());
        formattedInfo += "\n";
        formattedInfo += TemperatureConverter
                .formatGenderInfo(getActivity(), kiiUser.getBirthday(), kiiUser.getGender());

        dataText.setText(formattedInfo);
        toolbarTitle.setText(kiiUser.getDisplayName());
        editNoteView.setVisibility(View.GONE);

        // Initial menu state from the current network flag; the connectivity stream set up in
        // onCreateView updates it afterwards.
        menuGridView.setItemEnabled(0, MyApp.isNetworkConnected());
        menuGridView.setItemEnabled(1, MyApp.isNetworkConnected());
        menuGridView.setItemEnabled(2, MyApp.isNetworkConnected());

        // Android delivers onActivityResult before onResume when returning from the history
        // screen, so a returned date sets skipDateReset first and survives this reset.
        if (!skipDateReset) {
            selectedDate = org.joda.time.DateTime.now();
            dateSubject.onNext(selectedDate);

            /** reset chart scale to live mode */
            chartScaleMode = ReaderAccountChartScaleView.ScaleMode.LIVE;
            chartScaleView.setMode(chartScaleMode);
        }

        // Cleared every time, so only the one resume right after the result keeps the date.
        skipDateReset = false;

        /** setup rx*/
        subscriptions.add(CacheHelper.INSTANCE.countNotifications(kiiUser.getLoginName()).subscribe(new rx.Subscriber() {
            @Override
            public void onCompleted() {

            }

            // Any error shows a count of zero instead of keeping the previous value.
            @Override
            public void onError(Throwable e) {
                badgeView.setBadgeCount(0);
            }

            @Override
            public void onNext(Object o) {
                updateBadgeCount((Integer) o);
            }

            public void updateBadgeCount(Integer integer) {
                badgeView.setBadgeCount(integer);
            }
        }));
        subscriptions.add(CacheHelper.INSTANCE.getMonitorStateCounts(kiiUser.getLoginName()).subscribe(new rx.Subscriber(){
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                menuGridView.setItemBadgeCount(1, 0);
            }

            @Override
            public void onNext(Object o) {
                updateMonitorBadge((Pair<Integer, Integer>) o);
            }

            // The monitor badge on menu item 1 takes the first value of its pair, while the friend
            // badge on item 0 below takes the second value of its pair. An error in either stream
            // sets that badge to 0.
            public void updateMonitorBadge(Pair<Integer, Integer> objects) {
                menuGridView.setItemBadgeCount(1, objects.first);
            }
        }));
        subscriptions.add(CacheHelper.INSTANCE.getAddFriendCounts(kiiUser.getLoginName()).subscribe(new rx.Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                menuGridView.setItemBadgeCount(0, 0);
            }

            @Override
            public void onNext(Object o) {
                updateFriendBadge((Pair<Integer,Integer>) o);
            }

            public void updateFriendBadge(Pair<Integer, Integer> objects) {
                menuGridView.setItemBadgeCount(0, objects.second);
            }
        }));
        // Reverse-geocodes the tracker's last location. The first result's formatted address is
        // shown and an empty result list blanks the text. Errors are only logged, leaving the
        // previous text.
        subscriptions.add(AddressResolver.INSTANCE
                .reverseGeocode(LocationTracker.getLastLocation(), true).subscribe(new rx.Subscriber(){
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Retrofit", "PortraitReaderAccountFragment request error!");
                    }

                    @Override
                    public void onNext(Object o) {
                        showAddress((GoogleMapLocationResult) o);
                    }

                    public void showAddress(GoogleMapLocationResult location) {
                        if (location.getResults().size() > 0) {
                            locationText.setText(location.getResults().get(0).getFormattedAddress());
                        } else {
                            locationText.setText("");
                        }
                    }
                }));

        // Full refresh of all five parts; it runs after the user reload, so refreshUi uses the
        // wrapper and thresholds of the current user.
        refreshUi(true, true, true, true, true);

        // One cache file per user: login name user1 gives user1_profile.jpg.
        String cacheFileName = kiiUser.getLoginName() + "_profile.jpg";

        // A NoSuchElementException from the loader is ignored, so the default photo set in
        // onCreateView stays; other errors are printed.
        CacheHelper.INSTANCE.loadCachedFile(getActivity(), kiiUser.getLoginName(), cacheFileName)
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        showProfileImage((File) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(e instanceof NoSuchElementException) {
                            return;
                        }

                        e.printStackTrace();
                    }

                    public void showProfileImage(File file) {
                        CacheHelper.INSTANCE.loadFileImage(getActivity(), file, photoImage);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Releases every subscription added to the composite in onCreateView and onResume and
        // stops location tracking.
        subscriptions.unsubscribe();
        locationHelper.stop();
        super.onDestroy();
    }

    /**
     * Writes no fragment state of its own, so selectedDate, the scale mode and skipDateReset are
     * set afresh when the view is created again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up each view by id in the inflated layout; the casts assume the layout's view types.
     * It must run before any listener or subscription that touches these fields.
     */
    private void bindViews(View rootView) {
        locationLayout = (RelativeLayout) rootView.findViewById(R.id.location_layout);
        locationText = (TextView) rootView.findViewById(R.id.account_location_text);
        dateTextView = (TextView) rootView.findViewById(R.id.date_text_view);
        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        connectionStatusText = (TextView) rootView.findViewById(R.id.toolbar_connection_status_textView);
        dataText = (TextView) rootView.findViewById(R.id.account_data_text);
        photoMaskImage = (ImageView) rootView.findViewById(R.id.account_photo_mask_image);
        photoImage = (ImageView) rootView.findViewById(R.id.account_photo_image);
        dateSelectButton = (ImageButton) rootView.findViewById(R.id.date_select_button);
        chartView = (ReaderAccountChartView) rootView.findViewById(R.id.reader_account_chart);
        dataLogButton = (ImageButton) rootView.findViewById(R.id.data_log_button);
        dateLeftButton = (ImageButton) rootView.findViewById(R.id.date_left_button);
        dateRightButton = (ImageButton)  rootView.findViewById(R.id.date_right_button);
        resolutionButton = (ImageButton) rootView.findViewById(R.id.reader_account_resolution_imagebtn);
        moreButton = (ImageButton) rootView.findViewById(R.id.more_imagebutton);
        badgeView = (CustomBadge) rootView.findViewById(R.id.badge_view);

        batteryImage = (ImageView) rootView.findViewById(R.id.toolbar_battery_imageview);
        connectionStatusImage = (ImageView) rootView.findViewById(R.id.toolbar_connection_status_imageview);

        menuGridView = (CustomMenuGridView) rootView.findViewById(R.id.reader_account_menu_gridview);
        transparentView = rootView.findViewById(R.id.transparent_view);
        editNoteView = (ReaderAccountEditNoteView) rootView.findViewById(R.id.edit_note_view);

        chartScaleView = (ReaderAccountChartScaleView) rootView.findViewById(R.id.chart_scale_view);
    }

    /**
     * Always re-reads the connected wrapper and sets connected before any part runs. Then it
     * refreshes only the flagged parts in a fixed order: connection status, battery, chart mode,
     * alert lines and chart data. Example: refreshUi(false, true, false, false, false) from code
     * 1006 updates the cached wrapper and the battery icon only.
     */
    private void refreshUi(boolean connectivityStatus, boolean batteryInfo, boolean chartMode, boolean tempAlert, boolean chartData) {
        /** get current status */
        gattWrapper = gattRepository.findConnectedWrapper(kiiUser.getLoginName());
        connected = gattWrapper != null;

        if (connectivityStatus) {
            refreshConnectionStatus();
        }

        if (batteryInfo) {
            refreshBattery();
        }

        if (chartMode) {
            refreshChartMode();
        }

        if (tempAlert) {
            refreshTempAlerts();
        }

        if (chartData) {
            refreshChartData();
        }
    }

    /**
     * Text and light follow the connected flag alone; the wrapper itself is not read.
     */
    private void refreshConnectionStatus() {
        /** update UI */
        connectionStatusText.setText(connected ?
                R.string.PORTRAIT_READER_ACCOUNT_CONNECTED :
                R.string.PORTRAIT_READER_ACCOUNT_DISCONNECTED);

        connectionStatusImage.setImageResource(connected ?
                R.drawable.ic_connectlight_green :
                R.drawable.ic_connectlight_gray);
    }

    /**
     * Hidden when disconnected; otherwise the icon level comes from the wrapper's voltage through
     * setBatteryLevel. The early return keeps the null gattWrapper of the disconnected case from
     * being read.
     */
    private void refreshBattery() {
        batteryImage.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        if(!connected) {
            return;
        }

        TemperatureConverter.setBatteryLevel(gattWrapper.getVoltage(), batteryImage);
    }

    /**
     * Connected with today selected gives three outcomes. A wrapper that cannot save yet shows the
     * initializing state and forces live mode on; otherwise live mode shows the live view and
     * non-live shows the normal view with true. For any other day, or without a connection, the
     * normal view is shown with false and live mode is turned off.
     */
    private void refreshChartMode() {
        if(connected && TemperatureConverter.isSameDay(selectedDate.toDate(), new Date())) {
            if(!gattWrapper.isSaveAvailable()) {
                chartView.showInitializing();
                chartView.setInLiveMode(true);
            } else if(chartView.isInLiveMode()) {
                chartView.showLiveMode();
            } else {
                chartView.setNormalModeView(true);
            }

        } else {
            chartView.setNormalModeView(false);
            chartView.setInLiveMode(false);
        }
    }

    /**
     * Passes each threshold in the user's preferred unit together with its alert enable flag.
     */
    private void refreshTempAlerts() {
        chartView.setLimitLines(
                kiiUser.isHighTempAlertEnable(),
                (float)kiiUser.getHighTempInPreferDegree(),
                kiiUser.isLowTempAlertEnable(),
                (float)kiiUser.getLowTempInPreferDegree());
    }

    /**
     * Clears the chart, re-applies the axis range and loads the whole selected day from the store.
     * It refills the plotted list with only the records that filterByScaleMode keeps for the
     * current mode, then reloads the chart; marker views work only in LIVE scale.
     */
    private void refreshChartData() {
        chartView.clearChart();
        chartView.applyAxisRange(chartView.isCompactScale(), kiiUser.getUserPreferDegree());

        List<RealmTemperatureData> data = RealmDataStore.INSTANCE
                .getTemperatureDataOnDay(kiiUser.getLoginName(), selectedDate);

        temperatureDataList.clear();

        temperatureDataList.addAll(TemperatureConverter.filterByScaleMode(data, chartScaleMode));
        chartView.setMarkerViewEnable(chartScaleMode == ReaderAccountChartScaleView.ScaleMode.LIVE);

        chartView.setDrawScaleMode(chartScaleMode);
        chartView.reloadData();

        // the mask follows the latest unfiltered record of the day
        if (data.size() == 0) {
            // An empty day passes true with 0 to forTemperature instead of a reading.
            photoMaskImage.setImageResource(TemperatureConverter.forTemperature(true, 0d).maskResId);
        } else {
            // Last element of the unfiltered day list, so the mask can reflect a record that the
            // scale filter left out of the chart.
            RealmTemperatureData topData = data.get(data.size() - 1);
            photoMaskImage.setImageResource(TemperatureConverter.forTemperature(false, topData.getTempInCentigrade()).maskResId);
        }
    }

    /**
     * Positions 0 to 7 each map to one screen, and every screen receives the user's login name.
     * Any other position throws a RuntimeException, so the grid must report only positions 0 to 7.
     */
    private void openMenuItem(int position) {
        Intent intent;

        switch (position) {
            case 0:
                intent = new Intent(getActivity(), FriendListActivity.class);
                break;
            case 1:
                intent = new Intent(getActivity(), CloudMonitorActivity.class);
                break;
            case 2:
                intent = new Intent(getActivity(), SharingAuthorizationActivity.class);
                break;
            case 3:
                intent = new Intent(getActivity(), BbtActivity.class);
                break;
            case 4:
                intent = new Intent(getActivity(), AlertActivity.class);
                break;
            case 5:
                intent = new Intent(getActivity(), MedicineReminderActivity.class);
                break;
            case 6:
                intent = new Intent(getActivity(), SettingActivity.class);
                break;
            case 7:
                intent = new Intent(getActivity(), WeeTagInfoActivity.class);
                break;
            default:
                throw new RuntimeException("沒有這一頁");
        }

        intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", kiiUser.getLoginName());
        startActivity(intent);
    }

    /**
     * Only request 1900 with RESULT_OK and a non-null intent is handled. The returned date becomes
     * selectedDate and is pushed to the subject, and skipDateReset makes the next onResume keep
     * it. Any other result leaves the flag unset, so that resume resets to today.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1900) {
            if (resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    selectedDate = new org.joda.time.DateTime(data.getSerializableExtra("INTENT_CURRENT_DATE"));
                    dateSubject.onNext(selectedDate);
                    skipDateReset = true;
                }
            }
        }
    }
}
