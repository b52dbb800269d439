/*
 * Builds the info window body for a map marker from a temperature, a unit and a time fixed at
 * construction. getInfoWindow returns null, so the map keeps its default frame and asks
 * getInfoContents for the inner view. getInfoContents inflates item_map_temp and fills in the
 * temperature, with enlarged integer digits plus the unit symbol, and the formatted time. A
 * temperature of exactly zero hides the background layout.
 */
package com.ixmeria.temppal.b4_location;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.service.AppPreferences;

import java.text.DecimalFormat;
import java.util.Date;

public class LocationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Double temperature;
    private AppPreferences.TemperatureUnit temperatureUnit;
    private Context context;
    private Date date;

    public LocationInfoWindowAdapter(Context context, Double temperature, AppPreferences.TemperatureUnit temperatureUnit, Date date) {
        this.context = context;
        this.temperature = temperature;
        this.temperatureUnit = temperatureUnit;
        // A null date falls back to the moment of construction, so the time line always has a
        // value.
        this.date = date == null ? new Date() : date;
    }

    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {

        View contentsView = LayoutInflater.from(context).inflate(R.layout.item_map_temp, null);

        // Set up UI views :
        LinearLayout layout = (LinearLayout) contentsView.findViewById(R.id.item_map_background_linearlayout);
        TextView temperatureText = (TextView) contentsView.findViewById(R.id.item_map_temp_textview);
        TextView locationAddressText = (TextView) contentsView.findViewById(R.id.item_map_date_textview);

        // Populate UI views :
        String temperatureResult = new DecimalFormat("#.00").format(temperature);
        // The "#.00" format always keeps two decimals and drops a leading zero: 36.5 gives "36.50"
        // and 0.5 gives ".50". Any unit other than Celsius, including null, is labelled °F.
        String temperatureSymbol = (temperatureUnit == AppPreferences.TemperatureUnit.Celsius) ? "°C" : "°F";

        temperatureText.setText(TextUtils.concat(formatTemperature(temperatureResult), temperatureSymbol));
        // The pattern gives a 12-hour clock with an AM/PM marker.
        locationAddressText.setText(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd h:mm a", date));

        // Compares the unboxed value with exact zero, so 0.0 hides the layout while 0.001, which
        // also formats as ".00", does not.
        if (temperature == 0) {
            layout.setVisibility(View.INVISIBLE);
        }

        return contentsView;
    }

    // Enlarges the integer part and the decimal point of the temperature text.
    private SpannableString formatTemperature(String temperature) {

        // dotIndex ends one past the first '.', or at the string length when no '.' is found.
        Integer dotIndex = temperature.length();
        for (int i = 0; i < temperature.length(); i++) {

            Character character = temperature.charAt(i);
            if (character == '.') {
                dotIndex = i + 1;
                break;
            }
        }

        SpannableString spannableString = new SpannableString(temperature);
        RelativeSizeSpan largeSizeSpan = new RelativeSizeSpan(3f);
        // For "36.50" the dot is at index 2, so dotIndex is 3: "36" gets triple size, "." one and
        // a half times, and "50" stays normal. Without a dot, the last character gets the 1.5x
        // span and everything before it the 3x span.
        spannableString.setSpan(largeSizeSpan, 0, dotIndex - 1, 0);
        RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan(1.5f);
        spannableString.setSpan(smallSizeSpan, dotIndex - 1, dotIndex, 0);
        return spannableString;
    }
}
