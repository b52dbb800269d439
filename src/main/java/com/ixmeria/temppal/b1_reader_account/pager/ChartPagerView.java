/*
 * Builds one pager page that charts a user's temperature records for a single day, with the user's
 * photo, name, date and a mask image picked from a temperature. The constructor inflates the
 * layout, receives the reader repository and alert manager by injection and wires the chart;
 * createPage's builder then sets the day and calls bindData. bindData installs chart callbacks and
 * event-bus subscriptions that route through refresh, which finds the user's connected reader
 * again and then updates live mode, reloads the chart, or both. release drops the bus
 * subscriptions.
 */
package com.ixmeria.temppal.b1_reader_account.pager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.ixmeria.temppal.view.ReaderAccountChartView;
import com.ixmeria.temppal.view.pager.PageBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class ChartPagerView extends RelativeLayout {

    private org.joda.time.DateTime dateTime;
    /**
     * The same list instance is handed to the chart in setUp; every reload clears and refills it
     * in place rather than assigning a new list, then calls reloadData.
     */
    private List<RealmTemperatureData> temperatures = new ArrayList<>();
    private RealmKiiUser user;
    /**
     * Starts as the constructor's flag, then refresh replaces it with whether a connected reader
     * is found for this user.
     */
    private Boolean hasGatt = false;
    private BluetoothGattWrapper gatt;
    private ReaderAccountChartView chartView;
    private TextView dateText;
    private TextView userNameText;
    private ImageView photoImage;
    private ImageView maskImage;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Package-private so injection can assign them; both are set in setUp through the app
     * component before bindData uses them.
     */
    BleManager gattRepository;
    TemperatureAlertManager alertNotifier;

    public ChartPagerView(Context context, Boolean hasGatt, RealmKiiUser user) {
        super(context);
        // Assigned before setUp because the resolution button's listener reads this field rather
        // than the parameter.
        this.user = user;
        this.setUp(context, hasGatt, user);
    }

    private void setUp(Context context, Boolean hasGatt, RealmKiiUser user) {
        LayoutInflater.from(context).inflate(R.layout.custom_pager_chart, this, true);
        MyApp.getAppComponent().inject(this);
        this.hasGatt = hasGatt;
        chartView = (ReaderAccountChartView) findViewById(R.id.reader_account_chart);
        dateText = (TextView) findViewById(R.id.temp_date_textview);
        userNameText = (TextView) findViewById(R.id.chart_user_name_textview);
        maskImage = (ImageView) findViewById(R.id.chart_mask_image);
        photoImage = (ImageView) findViewById(R.id.chart_photo_image);
        Button toggleResolutionButton = (Button) findViewById(R.id.chart_resolution_button);

        chartView.setKiiUser(user);
        chartView.setRealmTemperatureDatas(temperatures);

        toggleResolutionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between compact and full axis range, keeping the user's current preferred
                // unit.
                boolean isCompact = !chartView.isCompactScale();
                chartView.applyAxisRange(isCompact, ChartPagerView.this.user.getUserPreferDegree());
            }
        });

        // Disable the marker view
        chartView.setMarkerViewEnable(false);

        chartView.showTemperature(false, 0.0);
        chartView.applyAxisRange(chartView.isCompactScale(), user.getUserPreferDegree());
    }

    /**
     * Requires setDateTime first: the date text, every refresh and the data queries all read
     * dateTime.
     */
    public void bindData() {
        // The default picture goes up first; the cached profile file loaded at the end replaces it
        // when one is found.
        CacheHelper.INSTANCE.loadResourceImage(
                getContext(),
                R.drawable.user_default_image,
                photoImage);

        gatt = gattRepository.findConnectedWrapper(user.getLoginName());
        userNameText.setText(user.getDisplayName());
        dateText.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", dateTime));

        chartView.setMarkerViewEnable(false);
        chartView.setCharViewListener(new ReaderAccountChartView.ChartViewListener() {
            @Override
            public void onEntryDeselected(RealmTemperatureData entry) {
                // Deselection only prints a console message; the chart and the page state are left
                // unchanged.
                System.out.println(">>>>> 警告 ReaderAccountChartLayout不應該觸發此程式碼");
            }

            @Override
            public void onLiveToggle() {
                // Entering live mode before refresh makes updateLiveMode take its live branch when
                // a saving reader is connected and the page shows today.
                chartView.setInLiveMode(true);
                refresh(true, false);
                // Reload the day's data and highlight the current entry
                List<RealmTemperatureData> validHeatData =
                        RealmDataStore.INSTANCE.getTemperatureDataOnDay(user.getLoginName(), dateTime);
                // Unlike loadChartData, this reload leaves the limit lines as they were and ends
                // by highlighting the current entry.
                chartView.clearChart();
                temperatures.clear();
                temperatures.addAll(validHeatData);
                chartView.reloadData();
                chartView.highlightCurrentEntry();
            }

            @Override
            public void onEntrySelected(RealmTemperatureData entry) {
                // The mask follows the picked entry's temperature; leaving live mode first steers
                // updateLiveMode away from showLiveMode for a reader that can already save.
                maskImage.setImageResource(TemperatureConverter.forTemperature(false, entry.getTempInCentigrade()).maskResId);
                chartView.setInLiveMode(false);
                refresh(true, false);
            }

            @Override
            public void onMarkerLeft() {
            }

            @Override
            public void onMarkerRight() {
            }

            @Override
            public void onMarkerVisibilityChanged(boolean visibility) {
            }

            @Override
            public void onDegreeChanged(AppPreferences.TemperatureUnit degree) {
                // The new unit is saved with the user, then the axis, limit lines and stats are
                // redrawn, since their values are shown in the preferred unit.
                user.setUserPreferDegree(degree);
                RealmDataStore.INSTANCE.saveUser(user);
                chartView.applyAxisRange(chartView.isCompactScale(), degree);
                applyAlertThresholds();
                chartView.updateStatsLayout();
            }
        });

        refresh(true, true);

        // Here hasGatt already holds refresh's lookup, so this runs only when a connected reader
        // exists; unlike updateLiveMode it does not compare the page day with today.
        if(hasGatt){
            if(gatt != null && gatt.isSaveAvailable()){
                chartView.setInLiveMode(true);
            }else{
                chartView.showInitializing();
            }
        }

        // Events 1000 and 1001: refresh the live status
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData timestampedData) {
                        // The event kind is carried in the timestamp field, so matching is by
                        // exact value.
                        return (timestampedData.getTimestamp() == 1000L
                                || timestampedData.getTimestamp() == 1001L);
                    }
                })
                .subscribe(new Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData timestampedData) {
                        refresh(true, false);
                    }
                }));

        // Event 1004: latest temperature of a connected reader
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData timestampedData) {
                        return (timestampedData.getTimestamp() == 1004L);
                    }
                })
                .subscribe(new Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData timestampedData) {
                        BluetoothGattWrapper gatt = (BluetoothGattWrapper) timestampedData.getData();
                        if (!gatt.getUserLoginName().equals(user.getLoginName())) {
                            return;
                        }

                        // refresh runs first so the live-mode flag checked next reflects the
                        // current reader; the number and mask change only in live mode, so a
                        // selected past entry keeps its mask.
                        refresh(true, false);

                        if (chartView.isInLiveMode()) {
                            chartView.showTemperature(false, gatt.getLatestTempInCentigrade());
                            maskImage.setImageResource(TemperatureConverter.forTemperature(false, gatt.getLatestTempInCentigrade()).maskResId);
                        }
                    }
                }));

        // Event 1005: a temperature record was saved
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData timestampedData) {
                        return (timestampedData.getTimestamp() == 1005L);
                    }
                })
                .subscribe(new Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData timestampedData) {
                        RealmTemperatureData savedHeat = (RealmTemperatureData) timestampedData.getData();
                        if (!savedHeat.getUserLoginName().equals(user.getLoginName())) {
                            return;
                        }
                        // Every saved record of this user is checked for alerts, whatever the
                        // chart is showing.
                        alertNotifier.checkTemperatureAlert(getContext(), user, savedHeat);
                        // The chart is reloaded only for a saving reader in live mode and a record
                        // on the page's day; this reads the gatt field from the last refresh, not
                        // the event data. refresh(false, true) leaves the mode untouched.
                        if (gatt != null && gatt.isSaveAvailable()
                                && chartView.isInLiveMode()) {
                            if (TemperatureConverter.isSameDay(savedHeat.getRecordTime(), dateTime.toDate())) {
                                refresh(false, true);
                            }
                        }
                    }
                }));

        // Looks for a cached profile file named after the login, e.g. login u1 asks for
        // u1_profile.jpg. A NoSuchElementException ends the load quietly; other errors print a
        // stack trace.
        CacheHelper.INSTANCE.loadCachedFile(
                getContext(),
                user.getLoginName(),
                user.getLoginName() + "_profile.jpg")
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof NoSuchElementException) return;
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        applyProfile((File) o);
                    }

                    private void applyProfile(File file) {
                        CacheHelper.INSTANCE.loadFileImage(
                                getContext(),
                                file,
                                photoImage
                        );
                    }
                });
    }

    /**
     * The builder creates the page only when createView is called and keeps it so onRelease can
     * drop its subscriptions; onRelease before any createView does nothing, and a second
     * createView replaces the kept page.
     */
    public static PageBuilder createPage(RealmKiiUser user, org.joda.time.DateTime dateTime, Boolean hasGatt) {
        return new PageBuilder() {
            private ChartPagerView page;

            @Override
            public ViewGroup createView(Context context) {
                return buildPage(context);
            }

            public ChartPagerView buildPage(Context context) {
                page = new ChartPagerView(context, hasGatt, user);
                page.setDateTime(dateTime);
                page.bindData();
                return page;
            }

            @Override
            public String getTitle(Resources resources) {
                return resources.getString(R.string.PAGER_TAB_CHART);
            }

            @Override
            public void onRelease() {
                if(page == null) return;
                page.release();
            }
        };
    }

    public void setDateTime(org.joda.time.DateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * The bus callbacks and refresh read this field when they run, so after a swap they match
     * events against the new user.
     */
    public void setRealmKiiUser(RealmKiiUser user) {
        this.user = user;
        chartView.setKiiUser(user);
    }

    /**
     * Always finds the connected reader again first, so each path sees the current gatt and
     * hasGatt. The flags then pick a mode update, a chart reload or both: (true, true) at bind,
     * (true, false) after reader events, and (false, true) after a saved record.
     */
    private void refresh(boolean refreshStatus, boolean refreshChart){
        gatt = gattRepository.findConnectedWrapper(user.getLoginName());
        hasGatt = gatt != null;

        if(refreshStatus)
            updateLiveMode();

        if(refreshChart)
            loadChartData();
    }

    /**
     * With a connected reader and today's page: a reader not yet able to save shows initializing
     * and forces live mode, live mode shows the live view, and anything else gets the normal view
     * with true. Any other day, or no reader, gives the normal view with false and live mode off;
     * yesterday's page with a connected reader takes this last branch.
     */
    private void updateLiveMode() {
            if (hasGatt && TemperatureConverter.isSameDay(dateTime.toDate(), new Date())) {
                if (!gatt.isSaveAvailable()) { // 等待初始化
                    chartView.showInitializing();
                    chartView.setInLiveMode(true);
                } else if (chartView.isInLiveMode()) { // 即時模式
                    chartView.showLiveMode();
                } else {
                    chartView.setNormalModeView(true);
                }
            } else { // 瀏覽模式
                chartView.setNormalModeView(false);
                chartView.setInLiveMode(false);
            }
    }

    /**
     * Sets limit lines from the user's alert settings, clears the chart, refills the shared list
     * with the day's records from the store and reloads the chart. The mask comes from the list's
     * last element, or from forTemperature(true, 0) when the day has none.
     */
    private void loadChartData() {

        chartView.setLimitLines(
                user.isHighTempAlertEnable(),
                (float) user.getHighTempInPreferDegree(),
                user.isLowTempAlertEnable(),
                (float) user.getLowTempInPreferDegree());

        chartView.clearChart();

        List<RealmTemperatureData> tempDatas = RealmDataStore.INSTANCE
                .getTemperatureDataOnDay(user.getLoginName(), dateTime);
        temperatures.clear();
        temperatures.addAll(tempDatas);

        chartView.reloadData();

        if(temperatures.size() == 0) {
            maskImage.setImageResource(TemperatureConverter.forTemperature(true, 0).maskResId);
        } else  {
            maskImage.setImageResource(
                    TemperatureConverter.forTemperature(false,
                            temperatures.get(temperatures.size() - 1).getTempInCentigrade()).maskResId);
        }
    }

    /**
     * Same limit-line update as in loadChartData, without reloading records; used after a unit
     * change.
     */
    private void applyAlertThresholds() {
        chartView.setLimitLines(
                user.isHighTempAlertEnable(),
                (float) user.getHighTempInPreferDegree(),
                user.isLowTempAlertEnable(),
                (float) user.getLowTempInPreferDegree());
    }

    /**
     * Ends every subscription added to the composite, so bus events no longer reach the page.
     */
    public void release() {
        subscriptions.unsubscribe();
    }
}
