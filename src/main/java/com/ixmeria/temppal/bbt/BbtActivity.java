/*
 * Shows a user's basal body temperature (BBT) chart for the last 91 days, along with the selected
 * point's temperature, date and notes, and lets editable points be given a value. On each resume,
 * loadChartData builds one record per day at the user's BBT time and hands the list to drawChart,
 * which adds each one to the chart and saves it. Each record comes from one of three places, tried
 * in order: the stored BBT record, otherwise the highest temperature reading within 60 minutes as
 * a non-editable record, otherwise a new editable zero record. The chart's selection callback sets
 * selectedEntry, which updateViews and the temperature click handler both read. An offline event
 * from the event bus disconnects a device that has offline storage and shows a tip.
 */
package com.ixmeria.temppal.bbt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.b5_note.EditNoteActivity;
import com.ixmeria.temppal.d2_bbt_setting.BbtSettingActivity;
import com.ixmeria.temppal.d4_bbt_history_data.BbtHistoryDataActivity;
import com.ixmeria.temppal.d.TempSettingDialog;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.AppPreferences.TemperatureUnit;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.view.BbtEditNoteView;
import com.ixmeria.temppal.view.chart.bbt.BbtEntry;
import com.ixmeria.temppal.view.chart.bbt.BbtLineChart;
import com.jakewharton.rxbinding.view.RxView;

import io.realm.Sort;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

public class BbtActivity extends BaseActivity {

    /**
     * Collects the button, login-check, chart-load and event-bus subscriptions so onDestroy can
     * release them together. The temperature-text click subscription and the profile-image load
     * are not added here.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private BbtLineChart chart;
    /**
     * Set only by the chart's MainEntryChangedListener. It is null until the chart reports an
     * entry, yet updateViews and the temperature click handler both dereference it.
     */
    private BbtEntry selectedEntry;
    /**
     * Replaced by a fresh store lookup in every loadChartData, so changes to unit or BBT time made
     * on other screens show up on resume.
     */
    private RealmKiiUser user;
    /**
     * Holds 91 daily records, oldest first. It is cleared and refilled in place by the chart-load
     * subscriber, then read by drawChart.
     */
    private List<RealmBbtData> entries;
    private TextView tempTextView;
    private TextView dateTextView;
    private ImageView profileImage;
    private BbtEditNoteView editNoteView;
    /**
     * Uses Locale.US with the pattern "00.00", so the decimal mark is always a dot, with at least
     * two integer digits and exactly two decimals: 36.5 gives "36.50" and 9.1 gives "09.10".
     */
    private DecimalFormat tempFormat;

    /**
     * Filled by BbtActivityMembersInjector during the inject call in onCreate.
     */
    @Inject
    AppPreferences session;

    @Inject
    BleManager bluetoothManager;

    //創建基礎體溫頁面 初始的畫面, 包含體溫、日期、備註、基礎體溫圖表等
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbt);

        String username = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        user = RealmDataStore.INSTANCE.getUserByLoginName(username);

        // Injection happens after the user lookup. session and bluetoothManager are first read
        // only in onResume and in the click and event handlers, which all run later.
        MyApp.getAppComponent().inject(this);
        entries = new ArrayList<>();

        chart = (BbtLineChart) findViewById(R.id.bbt_chart);
        profileImage = (ImageView) findViewById(R.id.user_profile_image);
        TextView profileAge = (TextView) findViewById(R.id.user_profile_name);
        TextView bbtAge = (TextView) findViewById(R.id.user_age_textview);
        tempTextView = (TextView) findViewById(R.id.bbt_temp_textview);
        dateTextView = (TextView) findViewById(R.id.bbt_date_textview);
        editNoteView = (BbtEditNoteView) findViewById(R.id.bbt_edit_note_view);

        profileAge.setText(user.getDisplayName());
        bbtAge.setText(TemperatureConverter.formatAgeGender(this, user.getBirthday(), user.getGender()));

        chart.setRealmKiiUser(user);
        CacheHelper.INSTANCE.loadResourceImage(this, R.drawable.user_default_image, profileImage);
        // The cast relies on getNumberInstance returning a DecimalFormat for the US locale, so
        // that applyPattern is available.
        tempFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        tempFormat.applyPattern("00.00");

        RxView.clicks(tempTextView).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // Records built from a device reading are marked non-editable and ignore the tap;
                // only editable records open the dialog.
                if (!selectedEntry.getBbtData().isEditable()) return;

                TempSettingDialog dialog = new TempSettingDialog(BbtActivity.this, user.getUserPreferDegree());

                dialog.setListener(new TempSettingDialog.TempSetListener() {
                    @Override
                    public void onTempSet(double digree) {
                        // The dialog's value is treated as centigrade. The record is changed in
                        // place and saved, then the text and chart are refreshed to show it.
                        RealmBbtData data = selectedEntry.getBbtData();
                        data.setTempInCentigrade(digree);
                        RealmDataStore.INSTANCE.saveBbtData(data);

                        updateViews();
                        chart.notifyDataSetChanged();
                        chart.invalidate();
                    }
                });

                dialog.show();
            }
        });

        // Looks for a cached file named "<loginName>_profile.jpg". If it exists, it replaces the
        // default image loaded just above.
        CacheHelper.INSTANCE.loadCachedFile(this, user.getLoginName(), user.getLoginName()+"_profile.jpg").subscribe(new Subscriber<File>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A missing cached file arrives as NoSuchElementException and is ignored, so the
                // default image stays.
                if (e instanceof NoSuchElementException) {
                    return;
                }
                e.printStackTrace();
            }

            @Override
            public void onNext(File file) {
                showProfileImage(file);
            }

            private void showProfileImage(File file) {
                CacheHelper.INSTANCE.loadFileImage(BbtActivity.this, file, profileImage);
            }
        });

        chart.setMainEntryChangedListener(new BbtLineChart.MainEntryChangedListener() {
            @Override
            public void onEntrySelected(BbtEntry entry) {
                // Every chart selection change replaces the shared entry and redraws the
                // temperature, date and note views from it.
                selectedEntry = entry;
                updateViews();//把基礎體溫圖表下方的體溫、日期、備註圖顯示
            }
        });

        chart.setLeftYAxisViewListener(new BbtLineChart.LeftYAxisTapListener() {
            @Override
            public void onTapped() {
                // Each tap on the left axis steps the user's unit to the next TemperatureUnit
                // value and saves it. It then re-renders the text and the chart axis in the new
                // unit.
                user.setUserPreferDegree(user.getUserPreferDegree().next());
                RealmDataStore.INSTANCE.saveUser(user);

                updateViews();
                chart.applyDegreeUnit();
            }
        });

        editNoteView.setListener(new BbtEditNoteView.AddNoteListener() {
            @Override
            public void onAddNote(RealmTemperatureData data) {
                Date recordTime = data.getRecordTime();
                Intent intent = new Intent(BbtActivity.this, EditNoteActivity.class);
                // The note editor is addressed by the record time of the tapped data plus the
                // login name.
                intent.putExtra("INTENT_ENTRY_DATE", recordTime);
                intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", user.getLoginName());
                startActivity(intent);
            }
        });

        // throttleFirst passes the first tap and drops further taps for one second, so a double
        // tap opens only one settings screen.
        Subscription settingButtonEvent = RxView.clicks(findViewById(R.id.bbt_setting_button)).throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                Intent intent = new Intent(BbtActivity.this, BbtSettingActivity.class);
                intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", user.getLoginName());
                startActivity(intent);
            }
        });

        subscriptions.add(settingButtonEvent);

        Subscription historyButtonEvent = RxView.clicks(findViewById(R.id.bbt_history_data_button)).throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // The offline-storage command goes to the device before the history screen opens.
                clearOfflineData();

                Intent intent = new Intent(BbtActivity.this, BbtHistoryDataActivity.class);
                intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", user.getLoginName());
                // Passes the user's BBT time string in the same "HH:mm:ss" form parsed elsewhere
                // in this class.
                intent.putExtra("INTENT_BBT_SETTING_TIME", user.getBbtTime());
                startActivity(intent);
            }
        });

        subscriptions.add(historyButtonEvent);

        //處理OfflineEvent
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData data) {
                        return isOfflineEvent(data);
                    }

                    private Boolean isOfflineEvent(TimestampedData data) {
                        // Only bus items whose timestamp equals 5001 count as offline events.
                        return data.getTimestamp() == 5001L;
                    }
                })
                .subscribe(new Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData data) {
                        handleOfflineEvent(data);
                    }

                    private void handleOfflineEvent(TimestampedData data) {
                        // Does nothing when the user has no connected device or the device lacks
                        // offline storage.
                        BluetoothGattWrapper wrapper = bluetoothManager.findConnectedWrapper(user.getLoginName());
                        if (wrapper == null) return;

                        if (wrapper.getSupportOfflineStorage()) {
                            bluetoothManager.disconnectWrapper(wrapper.getMacAddress());
                            DateTimeFormatter formatter = DateFormatCache.INSTANCE.getFormatter("HH:mm:ss");
                            DateTime bbtTime = formatter.parseDateTime(user.getBbtTime());

                            // The times shown in the tip are derived from the BBT time, so
                            // 06:30:00 gives 05:00:00 to 08:00:00.
                            String startAt = DateFormatCache.INSTANCE.format("HH:mm:ss", bbtTime.minusMinutes(90));
                            String endAt = DateFormatCache.INSTANCE.format("HH:mm:ss", bbtTime.plusMinutes(90));
                            new AlertDialog.Builder(BbtActivity.this)
                                    .setTitle(getString(R.string.BBT_OFFLINE_MESSAGE_TITLE))
                                    .setMessage(getString(R.string.BBT_OFFLINE_STORAGE_TIP_MESSAGE, startAt, endAt))
                                    .setPositiveButton(getString(R.string.DIALOG_INFO_OK), new DialogInterface.OnClickListener() {
                                        // The OK button only dismisses the tip.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    }
                }));
    }

    //把基礎體溫圖表下方的體溫、日期、備註顯示
    private void updateViews() {
        // Needs selectedEntry to be set. The stored centigrade value is converted to the user's
        // unit, so 36.5 with Celsius shows "36.50 °C". Any unit other than Celsius is labelled °F.
        TemperatureUnit preferUnit = user.getUserPreferDegree();
        double selectTemp = selectedEntry.getBbtData().getTempInCentigrade(); // 從BbtEntry裡的RealmData中拿取資訊來顯示。
        double convertedTemp = TemperatureConverter.convert(selectTemp, preferUnit, false);
        String rawTempText = tempFormat.format(convertedTemp);
        String degree = preferUnit == TemperatureUnit.Celsius ? "°C" : "°F";
        String tempText = String.format("%s %s", rawTempText, degree);
        tempTextView.setText(tempText);

        // Shows the record's date id, which the builders here create in "yyyy-MM-dd" form.
        dateTextView.setText(selectedEntry.getBbtData().getDateId());

        Resources resources = getResources();
        // Looks up the note icon by resource name at runtime, using this app's package.
        editNoteView.bindNotes(selectedEntry.getBbtData(), user.getLoginName(), resources.getIdentifier("ic_medicine_red", "drawable", getPackageName()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new login-status check is added on every resume. The chart is then rebuilt so that
        // data edited on other screens appears.
        subscriptions.add(CacheHelper.INSTANCE.checkLoginStatus(this, user.getLoginName(), session.getReaderUserId()));
        loadChartData();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops the stream and bus callbacks from touching
        // views of a destroyed activity.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    // get the RealmBbtData of the input time
    private Observable<Pair<Date, RealmBbtData>> queryBbtData(Date input) {
        // Looks up a record by login name, the slot's day ("yyyy-MM-dd") and time ("HH:mm:ss").
        // The pair's second value is null when nothing is stored, which fillPeak checks.
        RealmBbtData bbtData = RealmDataStore.INSTANCE.getBbtDataById(user.getLoginName(), DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd", input), DateFormatCache.INSTANCE.formatDate("HH:mm:ss", input));

        return Observable.just(new Pair<>(input, bbtData));
    }

    /**
     * Reduces the readings from 60 minutes before to 60 minutes after the slot to the highest one.
     * For example, readings of 36.4, 36.7 and 36.6 give 36.7. On a tie, the strict ">" keeps the
     * later element of the stream. The seed is null, typed as Object, so when no readings exist
     * the reduce emits null and the pair keeps a null record.
     */
    private Observable<Pair<Date, RealmBbtData>> findPeakTemperature(final Date date) {
        DateTime dateTime = new DateTime(date);
        return Observable.from(RealmDataStore.INSTANCE.queryTemperatureData(user.getLoginName(), dateTime.minusMinutes(60).toDate(), dateTime.plusMinutes(60).toDate(), Sort.DESCENDING))
                .reduce((Object) null, new Func2<Object, RealmTemperatureData, Object>() {
                    @Override
                    public Object call(Object o, RealmTemperatureData o2) {
                        return peakOf(o, o2);
                    }

                    private RealmTemperatureData peakOf(Object o, RealmTemperatureData nextTemp) {
                        RealmTemperatureData pasttemp = (RealmTemperatureData) o;
                        if (pasttemp == null) return nextTemp;

                        if (pasttemp.getTempInCentigrade() > nextTemp.getTempInCentigrade()) {
                            return pasttemp;
                        } else {
                            return nextTemp;
                        }
                    }
                })
                .map(new Func1<Object, Pair<Date, RealmBbtData>>() {
                    @Override
                    public Pair<Date, RealmBbtData> call(Object o) {
                        return toBbtPair(o);
                    }

                    private Pair<Date, RealmBbtData> toBbtPair(Object o) {
                        RealmTemperatureData tempData = (RealmTemperatureData) o;
                        if (tempData == null) {
                            return new Pair<Date, RealmBbtData>(date, null);
                        }

                        // The peak-derived record is linked to the reading's id and marked
                        // non-editable. It is not saved here; drawChart saves it later.
                        RealmBbtData data = new RealmBbtData.Builder(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd", date), user.getLoginName(), DateFormatCache.INSTANCE.formatDate("HH:mm:ss", date))
                                .date(date)
                                .temperatureDataUuid(tempData.getId())
                                .tempInCentigrade(tempData.getTempInCentigrade())
                                .editable(false)
                                .recordTime(new Date())
                                .build();
                        return new Pair<Date, RealmBbtData>(date, data);
                    }
                });
    }

    /**
     * Builds a placeholder with 0.0 degrees, marks it editable so the user can set it through the
     * dialog, and saves it at once.
     */
    private Observable<RealmBbtData> createBbtData(Date date) {
        RealmBbtData data = new RealmBbtData.Builder(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd", date), user.getLoginName(), DateFormatCache.INSTANCE.formatDate("HH:mm:ss", date))
                .date(date)
                .tempInCentigrade(0.0)
                .editable(true)
                .recordTime(new Date())
                .build();
        RealmDataStore.INSTANCE.saveBbtData(data);
        return Observable.just(data);
    }

    private void loadChartData() {
        user = RealmDataStore.INSTANCE.getUserByLoginName(user.getLoginName());
        chart.setRealmKiiUser(user);

        String bbt = user.getBbtTime();
        DateTimeFormatter formatter = DateFormatCache.INSTANCE.getFormatter("HH:mm:ss");
        DateTime bbtTime = formatter.parseDateTime(bbt);
        // Starts from today at the user's BBT time and steps back 91 days. With slots at baseTime
        // plus 1 to 91 days, the last slot is today at the BBT time. For example, 06:30:00 gives
        // slots from 90 days ago at 06:30 up to today at 06:30.
        DateTime baseTime = new DateTime().withHourOfDay(bbtTime.getHourOfDay()).withMinuteOfHour(bbtTime.getMinuteOfHour()).withSecondOfMinute(bbtTime.getSecondOfMinute()).minusDays(91);

        Date[] dailyTimes = new Date[91];
        for (int i = 0; i < 91; i++) { //把x軸的時間放入黨陣裡
            dailyTimes[i] = baseTime.plusDays(i + 1).toDate();
        }

        // Every inner observable here emits at once and completes, so the final list stays in slot
        // order, oldest first. drawChart treats the last element as today.
        subscriptions.add(Observable.from(dailyTimes)
                .flatMap(new Func1<Date, Observable<Pair<Date, RealmBbtData>>>() {
                    @Override
                    public Observable<Pair<Date, RealmBbtData>> call(Date input) {
                        return query(input);
                    }

                    private Observable<Pair<Date, RealmBbtData>> query(Date input) {
                        return queryBbtData(input);//get the RealmBbtData of input time
                    }
                })
                // Fill Peak Temperature
                //Pair<Date, RealmBbtData> (Date: 在Screen上的每個BBT點)
                .flatMap(new Func1<Pair<Date, RealmBbtData>, Observable<Pair<Date, RealmBbtData>>>() {
                    @Override
                    public Observable<Pair<Date, RealmBbtData>> call(Pair<Date, RealmBbtData> pair) {
                        return fillPeak(pair);
                    }

                    private Observable<Pair<Date, RealmBbtData>> fillPeak(Pair<Date, RealmBbtData> input) {
                        // No stored record exists for this slot, so the slot falls back to the
                        // peak reading.
                        if (input.second == null) {
                            return findPeakTemperature(input.first);//找到該時間 +-60 分鐘中最高的體溫做為BBT點
                        } else {
                            return Observable.just(input);
                        }
                    }
                })
                .flatMap(new Func1<Pair<Date, RealmBbtData>, Observable<RealmBbtData>>() {
                    @Override
                    public Observable<RealmBbtData> call(Pair<Date, RealmBbtData> pair) {
                        return createMissing(pair);
                    }

                    private Observable<RealmBbtData> createMissing(Pair<Date, RealmBbtData> input) {
                        // There was neither a stored record nor a reading, so a placeholder is
                        // created.
                        if (input.second == null) {
                            return createBbtData(input.first);
                        } else {
                            return Observable.just(input.second);
                        }
                    }
                })
                .toList()
                .subscribe(new Subscriber<List<RealmBbtData>>() {
                    @Override
                    public void onCompleted() {
                        drawChart(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the previous entries are left unchanged and the chart is not
                        // redrawn.
                        Log.e("RxJava", ">>>>篩選BBT 圖表資料時錯誤 不畫圖!");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<RealmBbtData> realmBbtDatas) {
                        replaceEntries(realmBbtDatas);
                    }

                    private void replaceEntries(List<RealmBbtData> realmBbtDatas) {
                        entries.clear();
                        entries.addAll(realmBbtDatas);
                    }
                }));
    }

    private void drawChart(boolean drawDelayedChildren) {
        // The chart is rebuilt from scratch. The list index becomes the x position, and only the
        // last entry gets the drawDelayedChildren flag, and only when the caller passes true.
        chart.clearValues();
        for (int i = 0; i < entries.size(); i++) {
            //把 yVals, 左到右的資料放進圖表裡, 但限定今天是此次更新中的最後一筆資料
            chart.addEntry(new BbtEntry(entries.get(i), i, user), drawDelayedChildren && i == entries.size() - 1);
            // Saves every record, including the peak-derived ones that were built without being
            // saved.
            RealmDataStore.INSTANCE.saveBbtData(entries.get(i));
        }
    }

    private void clearOfflineData(){
        // Takes the login name from the launching intent rather than from the user field.
        BluetoothGattWrapper wrapper = bluetoothManager.findConnectedWrapper(getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY"));
        if (wrapper == null) return;

        if (wrapper.getSupportOfflineStorage()) {
            // Writes this one-byte value to the characteristic with this UUID, only on devices
            // reporting offline storage support.
            byte[] data = new byte[]{(byte) 0xef};

            wrapper.writeCharacteristic("0000c095-0000-1000-8000-00805f9b34fb", data);
        }

    }
}
