/*
 * Builds one pager page that shows a user's last temperature for a day as a number, a mask, a
 * background and a circle image, with the reading's time, the date, the name and the photo. The
 * constructor takes the user and day, inflates the layout, receives the alert manager by injection
 * and finds the views. bindData then fills them from the day's stored records and subscribes to
 * live readings and saved records. lastTemperature links these parts: binding and live readings
 * write it, and the unit toggle redraws from it. release ends the bus subscriptions.
 */
package com.ixmeria.temppal.b1_reader_account.pager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.ixmeria.temppal.view.TemperatureView;
import com.ixmeria.temppal.view.pager.PageBuilder;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class ImagePagerView extends RelativeLayout {

    private RealmKiiUser user;
    private TemperatureView tempView;
    private ImageView tempCircleImage;
    private ImageView flowImage;
    private ImageView maskImage;
    private ImageView photoImage;
    private TextView userNameText;
    private TextView timeText;
    private TextView dateText;
    /**
     * Centigrade value on screen: the day's last record at bind, then each live reading; it stays
     * 0.0 when neither exists.
     */
    private double lastTemperature;
    /**
     * Set at construction; bindData queries and formats this day.
     */
    private org.joda.time.DateTime dateTime;

    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Package-private so injection can assign it in init; used for alert checks on saved records.
     */
    TemperatureAlertManager alertNotifier;

    /**
     * The day arrives with the constructor here, so bindData can run right after construction.
     */
    public ImagePagerView(Context context, RealmKiiUser user, org.joda.time.DateTime dateTime) {
        super(context);
        this.user = user;
        this.dateTime = dateTime;
        this.init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_pager_image, this, true);
        MyApp.getAppComponent().inject(this);
        tempView = (TemperatureView) findViewById(R.id.image_layout_temp_textview);
        timeText = (TextView) findViewById(R.id.image_layout_time_textview);
        userNameText = (TextView) findViewById(R.id.account_user_name_textview);
        flowImage = (ImageView) findViewById(R.id.image_layout_background);
        maskImage = (ImageView) findViewById(R.id.user_profile_mask_image);
        photoImage = (ImageView) findViewById(R.id.account_photo_image);
        tempCircleImage = (ImageView) findViewById(R.id.temp_circle_image_landscape);
        dateText = (TextView) findViewById(R.id.date_text_view);
    }

    public void bindData()
    {
        CacheHelper.INSTANCE.loadResourceImage(
                getContext(),
                R.drawable.user_default_image,
                photoImage);

        // Loaded once per bindData and captured by the click listener, whose size check refers to
        // this snapshot, not to records saved later.
        final List<RealmTemperatureData> temperatures = RealmDataStore.INSTANCE
                .getTemperatureDataOnDay(user.getLoginName(), dateTime);
        dateText.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", dateTime));
        userNameText.setText(user.getDisplayName());

        if (temperatures.size() != 0) {
            // The list's last element is shown; each image comes from forTemperature with false
            // and this centigrade value.
            RealmTemperatureData heat = temperatures.get(temperatures.size() - 1);
            lastTemperature = heat.getTempInCentigrade();
            tempView.setTemperature(lastTemperature, user.getUserPreferDegree());
            maskImage.setImageResource(TemperatureConverter.forTemperature(false, heat.getTempInCentigrade()).maskResId);
            flowImage.setImageResource(TemperatureConverter.forTemperature(false, heat.getTempInCentigrade()).tempFlowResId);
            tempCircleImage.setImageResource(TemperatureConverter.forTemperature(false, heat.getTempInCentigrade()).tempCircleLResId);
            timeText.setText(DateFormatCache.INSTANCE.formatDate("HH:mm:ss", heat.getRecordTime()));
        } else {
            // With no records, the value shows 0.0, the images use forTemperature(true, 0) and the
            // time reads midnight of the current day, 00:00:00.
            tempView.setTemperature(0.0, user.getUserPreferDegree());
            maskImage.setImageResource(TemperatureConverter.forTemperature(true, 0).maskResId);
            flowImage.setImageResource(TemperatureConverter.forTemperature(true, 0).tempFlowResId);
            tempCircleImage.setImageResource(TemperatureConverter.forTemperature(true, 0).tempCircleLResId);
            timeText.setText(DateFormatCache.INSTANCE.formatDate("HH:mm:ss",
                    new org.joda.time.DateTime().withTime(0, 0, 0, 0).toDate()));
        }

        // Text sizes and the sign offset are fixed values for this page, applied after the first
        // value is set.
        tempView.setTempSignTopMargin(60);
        tempView.setTemperatureTextSize(30);
        tempView.setUnitTextSize(21);
        // The circle image doubles as the unit toggle; its listener reads user and lastTemperature
        // at tap time.
        tempCircleImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the next unit and saves it. The stored temperature is redrawn in the
                // new unit, or the last live value (0 if none) when the day had no records.
                user.setUserPreferDegree(user.getUserPreferDegree().next());
                RealmDataStore.INSTANCE.saveUser(user);
                if (temperatures.size() != 0) {
                    refreshTemperature();
                } else {
                    tempView.setTemperature(lastTemperature, user.getUserPreferDegree());
                }
            }
        });

        // Event 1004: latest temperature of a connected reader
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData timestampedData) {
                        // The event kind travels in the timestamp field; 1004 carries a reader
                        // wrapper as its data.
                        return (timestampedData.getTimestamp() == 1004L);
                    }
                })
                .subscribe(new Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData timestampedData) {
                        BluetoothGattWrapper gatt = (BluetoothGattWrapper) timestampedData.getData();
                        // Readings from other users' readers are ignored.
                        if (!gatt.getUserLoginName().equals(user.getLoginName())) {
                            return;
                        }
                        // Stored so a later unit tap redraws this reading; the time shown is the
                        // phone's clock when the event arrives, not a record time.
                        lastTemperature = gatt.getLatestTempInCentigrade();
                        tempView.setTemperature(gatt.getLatestTempInCentigrade(), user.getUserPreferDegree());
                        maskImage.setImageResource(TemperatureConverter.forTemperature(false, gatt.getLatestTempInCentigrade()).maskResId);
                        flowImage.setImageResource(TemperatureConverter.forTemperature(false, gatt.getLatestTempInCentigrade()).tempFlowResId);
                        tempCircleImage.setImageResource(TemperatureConverter.forTemperature(false, gatt.getLatestTempInCentigrade()).tempCircleLResId);
                        timeText.setText(DateFormatCache.INSTANCE.formatDate("HH:mm:ss", new Date()));
                    }
                }));

        // Event 1005: a temperature record was saved
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData timestampedData) {
                        // 1005 carries the saved record as its data.
                        return (timestampedData.getTimestamp() == 1005L);
                    }
                })
                .subscribe(new Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData timestampedData) {
                        RealmTemperatureData data = (RealmTemperatureData) timestampedData.getData();
                        if (!data.getUserLoginName().equals(user.getLoginName())) {
                            return;
                        }
                        // Saved records here only trigger the alert check; the displayed value
                        // comes from binding and live readings, not from a reload.
                        alertNotifier.checkTemperatureAlert(getContext(), user, data);
                    }
                }));

        // Same cached profile lookup as the chart page: login u1 asks for u1_profile.jpg, a
        // NoSuchElementException is dropped quietly and other errors print a stack trace.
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
     * The page is built on createView and kept for onRelease; onRelease before any createView does
     * nothing, and a later createView replaces the kept page.
     */
    public static PageBuilder createPage(RealmKiiUser user, org.joda.time.DateTime dateTime) {
        return new PageBuilder() {
            private ImagePagerView page;

            @Override
            public ViewGroup createView(Context context) {
                return buildPage(context);
            }

            public ImagePagerView buildPage(Context context) {
                page = new ImagePagerView(context, user, dateTime);
                page.bindData();
                return page;
            }

            @Override
            public String getTitle(Resources resources) {
                return resources.getString(R.string.PAGER_TAB_IMAGE);
            }

            @Override
            public void onRelease() {
                if(page == null) return;
                page.release();
            }
        };
    }

    /**
     * Changes only the field; content already bound stays until bindData runs again.
     */
    public void setDateTime(org.joda.time.DateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Redraws only the number in the current unit; the images depend on the centigrade value, so
     * they need no update.
     */
    private void refreshTemperature() {
        tempView.setTemperature(lastTemperature, user.getUserPreferDegree());
    }

    /**
     * Ends the bus subscriptions added in bindData.
     */
    public void release() {
        subscriptions.unsubscribe();
    }
}
