/*
 * Dialog for entering a temperature on four digit wheels: tens, ones, tenths and hundredths. Each
 * wheel's integer value starts at 1 and indexes its displayed digit strings, so the done handler
 * rebuilds the number from those digits. It passes the number to TempSetListener and then closes
 * the dialog. The allowed span is 35.00 to 38.99, and the wheels start at 36.00.
 */
package com.ixmeria.temppal.d;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.jakewharton.rxbinding.view.RxView;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DisplayUtils;
import com.ixmeria.temppal.service.AppPreferences.TemperatureUnit;

import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public class TempSettingDialog extends Dialog{

    /**
     * Digit wheels in order: tens, ones, tenths, hundredths.
     */
    private NumberPicker firstPicker;
    private NumberPicker secondPicker;
    private NumberPicker thirdPicker;
    private NumberPicker fourthPicker;

    public void setListener(TempSetListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before Done is pressed, because the done handler calls it directly.
     */
    private TempSetListener listener;

    public interface TempSetListener{
        void onTempSet(double temp);
    }

    public TempSettingDialog(Context context, TemperatureUnit unit) {
        super(context);
        setupViews(context, unit);
    }

    private void setupViews(Context context, TemperatureUnit unit) {

        setContentView(R.layout.dialog_bbt_temp_setting);
        setTitle(R.string.BBT_TEMP_DIALOG_SETTING);

        Button cancelButton = (Button)findViewById(R.id.bbt_temp_cancel_button);
        Button doneButton = (Button)findViewById(R.id.done_button);
        LinearLayout numberPickerLayout = (LinearLayout)findViewById(R.id.number_picker_layout);

        firstPicker = (NumberPicker)findViewById(R.id.temp_number_picker_first);
        secondPicker = (NumberPicker)findViewById(R.id.temp_number_picker_second);
        thirdPicker = (NumberPicker)findViewById(R.id.temp_number_picker_third);
        fourthPicker = (NumberPicker)findViewById(R.id.temp_number_picker_fourth);
        // The picker row is sized to 85% of screen width and 40% of screen height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(DisplayUtils.getScreenWidth(context) * 0.85), (int)(DisplayUtils.getScreenHeight(context) * 0.4));
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        numberPickerLayout.setLayoutParams(layoutParams);

        firstPicker.setWrapSelectorWheel(false);
        // Ranges start at 1 to match the value - 1 index used when reading the displayed strings,
        // and each maximum equals the number of strings set below.
        firstPicker.setMinValue(1);
        firstPicker.setMaxValue(1);
        secondPicker.setWrapSelectorWheel(false);
        secondPicker.setMinValue(1);
        secondPicker.setMaxValue(4);
        thirdPicker.setWrapSelectorWheel(false);
        thirdPicker.setMinValue(1);
        thirdPicker.setMaxValue(10);
        fourthPicker.setWrapSelectorWheel(false);
        fourthPicker.setMinValue(1);
        fourthPicker.setMaxValue(10);

        // The first wheel is fixed at 3 and the second is limited to 5 through 8, so the whole
        // part runs from 35 to 38.
        firstPicker.setDisplayedValues(new String[]{"3"});
        secondPicker.setDisplayedValues(new String[]{"5", "6", "7", "8"});
        thirdPicker.setDisplayedValues(new String[]{"0","1","2","3","4","5","6","7","8","9"});
        fourthPicker.setDisplayedValues(new String[]{"0","1","2","3","4","5","6","7","8","9"});

        // Values 1, 2, 1, 1 select "3", "6", "0", "0", so the dialog opens at 36.00.
        firstPicker.setValue(1);
        secondPicker.setValue(2);
        thirdPicker.setValue(1);
        fourthPicker.setValue(1);

        // throttleFirst drops further clicks within one second of the first, so a double tap
        // dismisses or reports only once.
        RxView.clicks(cancelButton).throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        TempSettingDialog.this.dismiss();
                    }
                });

        RxView.clicks(doneButton).throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Example: wheel values 1, 3, 6, 5 select "3", "7", "5", "4", giving 30 +
                        // 7 + 0.5 + 0.04 = 37.54.
                        double settingTemp = Double.parseDouble(firstPicker.getDisplayedValues()[firstPicker.getValue() - 1]) * 10
                                + Double.parseDouble(secondPicker.getDisplayedValues()[secondPicker.getValue() - 1]) * 1
                                + Double.parseDouble(thirdPicker.getDisplayedValues()[thirdPicker.getValue() - 1]) * 0.1
                                + Double.parseDouble(fourthPicker.getDisplayedValues()[fourthPicker.getValue() - 1]) * 0.01;
                        // The listener is called before dismiss.
                        listener.onTempSet(settingTemp);
                        TempSettingDialog.this.dismiss();
                    }
                });
    }

}
