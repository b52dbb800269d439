/*
 * Dashboard card for one monitored user. It inflates the card layout, looks up its child views
 * once in init, and offers setters that push temperature, alert limits, connection, mode, upload
 * and profile state into them. Alert limits are formatted with a US-locale pattern that has two
 * integer digits, so the separator is always a dot. Taps on the bluetooth icon, alert area,
 * profile image, temperature and remove button become throttled Rx click streams that forward to a
 * CardListener or RemoveListener, while touches on the reorder button go straight to the
 * RemoveListener.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;

public class DashboardCardView extends CardView {

    private RelativeLayout rightLayout;
    private LinearLayout cardLayout;
    private RelativeLayout alertLayout;
    private ImageButton removeButton;
    private ImageButton reorderButton;
    private ImageView batteryImage;
    private ImageView bluetoothImage;
    private ImageView alertImage;
    private ImageView modeImage;
    private ImageView cloudImage;
    private ImageView userProfileImage;
    private ImageView userProfileMask;
    private TextView highestTempUnitText;
    private TextView lowestTempUnitText;
    private TextView userAccountText;
    private TextView highestTempText;
    private TextView lowestTempText;
    private TextView initializeText;
    private RemoveListener removeListener;
    private CardListener cardListener;
    private TemperatureView temperatureView;
    private CustomBadge userBadge;
    /**
     * Created in init with Locale.US and the pattern 00.0, so 9.87 is shown as 09.9.
     */
    private DecimalFormat tempFormat;
    /**
     * Fades the initializing text from transparent to opaque over one second and back again,
     * repeating without end once started.
     */
    private AlphaAnimation blinkAnimation ;

    private Context context;

    public DashboardCardView(Context context) {
        super(context);
        init(context);
    }

    public DashboardCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DashboardCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.item_dashboard, this, true);

        // The cast relies on NumberFormat.getNumberInstance returning a DecimalFormat for
        // Locale.US, which makes applyPattern available.
        tempFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        tempFormat.applyPattern("00.0");

        rightLayout = (RelativeLayout) findViewById(R.id.right_layout);
        cardLayout = (LinearLayout) findViewById(R.id.card_layout);
        removeButton = (ImageButton) findViewById(R.id.remove_imageButton);
        reorderButton = (ImageButton) findViewById(R.id.reorder_imageButton);
        temperatureView = (TemperatureView) findViewById(R.id.temp_view);
        initializeText = (TextView) findViewById(R.id.initialize_textview);
        userAccountText = (TextView) findViewById(R.id.user_account);
        alertLayout = (RelativeLayout) findViewById(R.id.alert_layout);
        bluetoothImage = (ImageView) findViewById(R.id.bluetooth_image);
        alertImage = (ImageView) findViewById(R.id.alert_image_view);
        userProfileMask = (ImageView) findViewById(R.id.user_profile_mask_image);
        userProfileImage = (ImageView) findViewById(R.id.user_profile_imageView);
        userBadge = (CustomBadge) findViewById(R.id.user_badge);
        batteryImage = (ImageView) findViewById(R.id.battery_image);
        modeImage = (ImageView) findViewById(R.id.mode_image);
        cloudImage = (ImageView) findViewById(R.id.cloud_image);
        highestTempText = (TextView) findViewById(R.id.highest_temperature);
        highestTempUnitText = (TextView) findViewById(R.id.highest_temp_unit);
        lowestTempText = (TextView) findViewById(R.id.lowest_temperature);
        lowestTempUnitText = (TextView) findViewById(R.id.item_cloud_lowest_temp_unit);
        rightLayout = (RelativeLayout) findViewById(R.id.right_layout);

        // Shows the bundled default picture until setUserProfileImage delivers a cached photo for
        // the user.
        CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, userProfileImage);

        // ---- animation --------
        blinkAnimation = new AlphaAnimation(0, 1);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        initializeText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

    }

    /**
     * Hides the right-hand area and gives both buttons zero width with weight 1.5, so they share
     * the freed horizontal space equally.
     */
    public void collapseRightLayout() {
        rightLayout.setVisibility(GONE);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f);
        param.gravity = Gravity.CENTER;
        reorderButton.setLayoutParams(param);
        removeButton.setLayoutParams(param);
    }

    /**
     * Shows the right-hand area again and sets the buttons' weight back to 0 so they stop claiming
     * the extra width.
     */
    public void expandRightLayout() {
        rightLayout.setVisibility(VISIBLE);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        param.gravity = Gravity.CENTER;
        removeButton.setLayoutParams(param);
        reorderButton.setLayoutParams(param);
    }

    public void setUserName(String name) {
        userAccountText.setText(name);
    }

    /**
     * Looks up a cached file keyed by the user's login name and named after it plus _profile.jpg,
     * so login name user1 gives user1_profile.jpg. Each file emitted is loaded into the profile
     * image; when nothing is emitted, the default image from init stays.
     */
    public void setUserProfileImage(RealmKiiUser user) {
        CacheHelper.INSTANCE.loadCachedFile(context, user.getLoginName(), user.getLoginName() + "_profile.jpg")
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        // A NoSuchElementException ends the lookup silently and leaves the current
                        // image; any other error is only printed.
                        if (e instanceof NoSuchElementException)
                            return;
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object file) {
                        CacheHelper.INSTANCE.loadFileImage(context, (File) file, userProfileImage);
                    }
                });
    }

    public void setBadgeCount(int count) {
        userBadge.setBadgeCount(count);
    }

    /**
     * The alert icon is selected when either limit is on. Each enabled limit shows its value in
     * the user's preferred degree through tempFormat, so 37.5 shows as 37.5 and 9.87 as 09.9,
     * while a disabled limit shows the dash placeholder. Both unit labels show the same unit:
     * Celsius only when that is the preferred unit, Fahrenheit otherwise.
     */
    public void setAlertTempView(RealmKiiUser user) {
        boolean isHighTempEnable = user.isHighTempAlertEnable();
        boolean isLowTempEnable = user.isLowTempAlertEnable();

        alertImage.setSelected(isHighTempEnable || isLowTempEnable);

        if (isHighTempEnable)
            highestTempText.setText(tempFormat.format(user.getHighTempInPreferDegree()));
        else
            highestTempText.setText(R.string.TEMPERATURE_DASH_VALUE);

        if (isLowTempEnable)
            lowestTempText.setText(tempFormat.format(user.getLowTempInPreferDegree()));
        else
            lowestTempText.setText(R.string.TEMPERATURE_DASH_VALUE);

        // Set unit of the temp text
        String unitStr;
        if (user.getUserPreferDegree() == AppPreferences.TemperatureUnit.Celsius)
            unitStr = getContext().getString(R.string.GLOBAL_CELSIUS_UNIT);
        else
            unitStr = getContext().getString(R.string.GLOBAL_FAHRENHEIT_UNIT);
        highestTempUnitText.setText(unitStr);
        lowestTempUnitText.setText(unitStr);
    }

    public void setBluetoothConnected(boolean connected) {
        bluetoothImage.setSelected(connected);
    }

    public void setTemperature(double temp, AppPreferences.TemperatureUnit unit) {
        temperatureView.setTemperature(temp, unit);
    }

    public void setTempTextColor(int color) {
        temperatureView.setTempTextColor(color);
    }

    /**
     * Picks the mode icon from the interval string: 60sec shows the sleep icon, 10sec the caution
     * icon, and any other value hides the view and clears its image. The argument must not be
     * null, since a switch on a null String throws NullPointerException.
     */
    public void setModeImage(String packetInterval) {
        switch (packetInterval) {
            case "60sec":
                modeImage.setVisibility(VISIBLE);
                modeImage.setImageResource(R.drawable.ic_sleep_mode);
                break;
            case "10sec":
                modeImage.setVisibility(VISIBLE);
                modeImage.setImageResource(R.drawable.ic_caution_mode);
                break;
            default:
                modeImage.setVisibility(INVISIBLE);
                modeImage.setImageResource(android.R.color.transparent);
                break;
        }
    }

    public void setCloudImageVisible(boolean isUploading) {
        cloudImage.setVisibility(isUploading ? VISIBLE : INVISIBLE);
    }

    /**
     * While connected in the INIT state the text blinks with the initializing message, and in
     * INIT_END it blinks with the start-recording message. In every other case, including a
     * disconnect, only the text is cleared.
     */
    public void setConnectionState(boolean isConnected, BluetoothGattWrapper.CONNECTION_STATE state) {
        // show and close
        if(isConnected && state==BluetoothGattWrapper.CONNECTION_STATE.INIT) {
            initializeText.startAnimation(blinkAnimation);
            initializeText.setText(R.string.TRANSMISSION_INITIALIZING);
        } else if(isConnected && state==BluetoothGattWrapper.CONNECTION_STATE.INIT_END) {
            initializeText.startAnimation(blinkAnimation);
            initializeText.setText(R.string.TRANSMISSION_START_RECORDING);
            // close
        } else {
            initializeText.setText(R.string.EMPTY);
        }
    }

    /**
     * Exposed so callers can set the battery drawable directly; this class never changes it.
     */
    public ImageView getBatteryImage() {
        return this.batteryImage;
    }

    public void setPhotoMask(int photoMask) {
        userProfileMask.setImageResource(photoMask);
    }

    public void setBackgroundImage(int resId) {
        cardLayout.setBackgroundResource(resId);
    }

    /**
     * The click stream reads removeListener when a click arrives, so the latest listener passed
     * here is the one called. throttleFirst passes the first click and drops further clicks for
     * one second, so a double tap removes only once.
     */
    public void setRemoveButtonListener(RemoveListener listener) {
        removeListener = listener;
        com.jakewharton.rxbinding.view.RxView.clicks(removeButton)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object p) {
                        removeListener.onRemoveClicked();
                    }
                });

        // Returning true consumes every touch, so the listener gets the whole gesture from down
        // through move to up and the button itself never handles it.
        reorderButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                removeListener.onReorderTouch(event);
                return true;
            }
        });
    }

    /**
     * Subscribes four throttled click streams, one per tappable area; each forwards at most one
     * click per second to the matching CardListener method.
     */
    public void setCardViewListener(final CardListener listener) {
        cardListener = listener;
        com.jakewharton.rxbinding.view.RxView.clicks(bluetoothImage)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object v) {
                        cardListener.onBluetoothClicked();
                    }
                });

        com.jakewharton.rxbinding.view.RxView.clicks(alertLayout)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object v) {
                        cardListener.onAlertClicked();
                    }
                });

        com.jakewharton.rxbinding.view.RxView.clicks(userProfileImage)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object v) {
                        cardListener.onProfileImageClicked();
                    }
                });

        com.jakewharton.rxbinding.view.RxView.clicks(temperatureView)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object v) {
                        cardListener.onTemperatureClicked();
                    }
                });
    }

    public interface RemoveListener {
        void onRemoveClicked();
        void onReorderTouch(MotionEvent event);
    }

    public interface CardListener {
        void onProfileImageClicked();
        void onBluetoothClicked();
        void onAlertClicked();
        void onTemperatureClicked();
    }
}
