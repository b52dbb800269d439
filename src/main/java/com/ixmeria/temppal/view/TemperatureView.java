/*
 * Shows a temperature as large digits plus a unit sign. setTemperature converts the value into the
 * given unit and formats it with at least two integer and two decimal digits. Size spans then draw
 * the integer part at three times the base text size and the decimal point at one and a half
 * times. The text colour comes from the first styled attribute only in the AttributeSet
 * constructor; the other constructors leave it 0 until setTempTextColor is called.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.ViewAttributes;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.event.TemperatureConverter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class TemperatureView extends RelativeLayout {

    private int mTextColor;
    private DecimalFormat formatter;
    private TextView temperatureView;
    private TextView signView;

    /**
     * These factors scale the base size set by setTemperatureTextSize; the digits after the point
     * keep that base size.
     */
    private float valueTextScale = 3f;
    private float unitTextScale = 1.5f;

    public TemperatureView(Context context) {
        super(context);
        init(context);
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                ViewAttributes.TemperatureViewStyleable.TemperatureView,
                0, 0);

        try {
            mTextColor = a.getColor(0, 0);
        } finally {
            a.recycle();
        }

        init(context);
    }
    public TemperatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Locale.US makes the separator '.', which setTemperature searches for. The pattern pads,
        // so 36.5 gives 36.50, 5 gives 05.00 and 101.234 gives 101.23.
        formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter.applyPattern("00.00");

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.custom_temp_view, this, true);

        temperatureView = ((TextView) this.findViewById(R.id.current_temperature));
        signView = ((TextView) this.findViewById(R.id.current_temp_sign));

        temperatureView.setTextColor(mTextColor);
        signView.setTextColor(mTextColor);
    }

    public void setTemperature(double temp, AppPreferences.TemperatureUnit unit) {
        String tempString;
        int decimalPointIndex;

        temp = TemperatureConverter.convert(temp, unit, true);
        tempString = formatter.format( temp );

        // Without a decimal point the last character takes its place
        decimalPointIndex = tempString.length() - 1;
        // For 36.50 the loop stops at index 2.
        for (int i = 0; i<tempString.length(); i++) {
            if (tempString.charAt(i) == '.') {
                decimalPointIndex = i;
                break;
            }
        }

        // The integer part is drawn larger than the decimal point
        SpannableString spanString = new SpannableString(tempString);
        // With index 2, characters 0 to 2 (36) are scaled by 3 and character 2 to 3 (the point) by
        // 1.5, while 50 stays at the base size.
        spanString.setSpan(new RelativeSizeSpan(valueTextScale), 0, decimalPointIndex, 0);
        spanString.setSpan(new RelativeSizeSpan(unitTextScale), decimalPointIndex, decimalPointIndex+1, 0);

        temperatureView.setText( spanString );

        // Any unit other than Celsius shows the Fahrenheit sign.
        if (unit == AppPreferences.TemperatureUnit.Celsius) {
            signView.setText(getContext().getString(R.string.GLOBAL_CELSIUS_UNIT));
        } else{
            signView.setText(getContext().getString(R.string.GLOBAL_FAHRENHEIT_UNIT));
        }
    }

    public void setTemperatureTextSize (float temperatureTextSize) {
        temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, temperatureTextSize);
    }

    public void setUnitTextSize (float unitTextSize)  {
        signView.setTextSize(TypedValue.COMPLEX_UNIT_SP, unitTextSize);
    }

    /**
     * Returns the formatted digits without the unit sign, such as 36.50.
     */
    public String getTemp () {
        return temperatureView.getText().toString();
    }

    public void setTempTextColor(int temperatureTextColor){
        temperatureView.setTextColor(temperatureTextColor);
        signView.setTextColor(temperatureTextColor);
    }

    public void setTempSignTopMargin (int topMargin) {
        RelativeLayout.LayoutParams signViewLayoutParams = (RelativeLayout.LayoutParams) signView.getLayoutParams();
        // Only the top margin is set; the left, right and bottom margins become 0.
        signViewLayoutParams.setMargins( 0, topMargin, 0, 0);
        signView.setLayoutParams(signViewLayoutParams);
    }
}
