/*
 * Quick dialog for picking an alert temperature on one wheel of 41 half-degree steps, from 45.0 at
 * position 0 down to 25.0 at position 40. Done closes the dialog and reports the chosen
 * temperature. The full-setting button closes it and asks the listener to open the full settings
 * instead.
 */
package com.ixmeria.temppal.d;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.jakewharton.rxbinding.view.RxView;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DisplayUtils;
import com.ixmeria.temppal.service.AppPreferences.TemperatureUnit;

import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public class TemperatureAlertDialog extends Dialog {


    public void setListener(QuickAlertListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before either button is clicked, because both handlers call it directly.
     */
    private QuickAlertListener listener;

    private NumberPicker tempPicker;

    public interface QuickAlertListener{
        void onTempSet(double temp);
        void onFullSettingClick();
    }

    public TemperatureAlertDialog(Context context, double temp, TemperatureUnit unit) {
        super(context);
        setupViews(context, temp, unit);
    }

    private void setupViews(Context context, double temp, TemperatureUnit unit) {
        setContentView(R.layout.dialog_quick_alert_temp);
        setTitle(R.string.QUICK_TEMP_DIALOG_QUICK_ALERT_TEMP_SETTING);

        Button fullSettingBtn = (Button)findViewById(R.id.full_setting_button);
        Button doneBtn = (Button)findViewById(R.id.done_button);
        tempPicker = (NumberPicker)findViewById(R.id.temp_number_picker);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (DisplayUtils.getScreenWidth(context) * 0.85), (int) (DisplayUtils.getScreenHeight(context) * 0.4));
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        // The picker is sized to 85% of screen width and 40% of screen height.
        tempPicker.setLayoutParams(layoutParams);

        tempPicker.setMinValue(0);
        tempPicker.setMaxValue(40);

        tempPicker.setWrapSelectorWheel(false);
        // Only the displayed labels depend on the unit; positions and the reported temperature use
        // the same 45.0-minus-half-steps scale either way.
        String[] pickerValues = (unit == TemperatureUnit.Celsius) ? context.getResources().getStringArray(R.array.alert_pref_number_picker) : context.getResources().getStringArray(R.array.alert_pref_picker_fahrenheit_value);
        tempPicker.setDisplayedValues(pickerValues);
        // Maps the starting temperature to a position: 37.5 gives (45.0 - 37.5) * 2 = 15. The int
        // cast truncates, so 37.3 gives 15.4 and lands on 15, which is 37.5.
        tempPicker.setValue((int)((45.0 - temp) * 2));

        fullSettingBtn.setVisibility(View.VISIBLE);

            // Both buttons dismiss first and then notify the listener; throttleFirst drops repeat
            // clicks within one second.
            RxView.clicks(fullSettingBtn).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            TemperatureAlertDialog.this.dismiss();
                            listener.onFullSettingClick();
                        }
                    });

        RxView.clicks(doneBtn).throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        TemperatureAlertDialog.this.dismiss();
                        // Inverse of the position mapping: position 15 reports 45.0 - 7.5 = 37.5.
                        listener.onTempSet(45.0 - tempPicker.getValue() * 0.5);
                    }
                });

    }

}
