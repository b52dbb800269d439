package com.ixmeria.temppal.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.model.TempResourceModel;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences.TemperatureUnit;
import com.ixmeria.temppal.view.ReaderAccountChartScaleView;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Unit conversions, formatting and the small device encodings shared by the screens. Temperatures
 * are stored in Celsius.
 */
public class TemperatureConverter {

    /** From this reading on (Celsius) the red images are used. */
    private static final double FEVER_THRESHOLD = 37.5;
    /** A voltage of 1000 means the device sent no reading. */
    private static final double NO_VOLTAGE = 1000.0;
    private static final Charset ASCII = Charset.forName("US-ASCII");

    /**
     * Celsius in the given unit; with round set, to two decimal places (half up), the precision
     * the screens show.
     */
    public static float convert(double centigrade, TemperatureUnit unit, boolean round) {
        double value = unit == TemperatureUnit.Fahrenheit ? centigrade * 9 / 5 + 32 : centigrade;
        return (float) (round ? Math.round(value * 100) / 100.0 : value);
    }

    /** Rounded, for display. */
    public static double convert(double centigrade, TemperatureUnit unit) {
        return convert(centigrade, unit, true);
    }

    public static String format(double temperature) {
        return String.format(Locale.US, "%.1f", temperature);
    }

    public static String formatTemperature(double temperature) {
        return String.format(Locale.US, "%.2f", temperature);
    }

    /**
     * Images and text colour for a reading: gray while empty or initialising, blue below the fever
     * threshold, red from it on.
     */
    public static TempResourceModel forTemperature(boolean emptyOrInit, double centigrade) {
        TempResourceModel model = new TempResourceModel();
        if (emptyOrInit) {
            model.tempFlowResId = R.drawable.tempflow_gray;
            model.tempColorResId = R.color.textGray;
            model.tempCircleResId = R.drawable.tempcircle_gray;
            model.maskResId = R.drawable.profilemask_gray_l;
        } else if (centigrade < FEVER_THRESHOLD) {
            model.tempFlowResId = R.drawable.tempflow_blue;
            model.tempColorResId = R.color.colorPrimary;
            model.tempCircleResId = R.drawable.tempcircle_blue;
            model.maskResId = R.drawable.profilemask_blue_l;
        } else {
            model.tempFlowResId = R.drawable.tempflow_red;
            model.tempColorResId = R.color.alert_red;
            model.tempCircleResId = R.drawable.tempcircle_red;
            model.maskResId = R.drawable.profilemask_red_l;
        }
        model.tempCircleMResId = model.tempCircleResId;
        model.tempCircleLResId = model.tempCircleResId;
        return model;
    }

    /**
     * Battery icon for the device voltage (the bands of the dashboard's low-battery warning);
     * NO_VOLTAGE hides the icon.
     */
    public static void setBatteryLevel(double voltage, ImageView batteryImage) {
        if (voltage == NO_VOLTAGE) {
            batteryImage.setVisibility(View.INVISIBLE);
            return;
        }
        batteryImage.setVisibility(View.VISIBLE);
        if (voltage > 3.765) {
            batteryImage.setImageResource(R.drawable.ic_battery_full);
        } else if (voltage >= 3.675) {
            batteryImage.setImageResource(R.drawable.ic_battery_low);
        } else {
            batteryImage.setImageResource(R.drawable.ic_battery_empty);
        }
    }

    /**
     * Seconds between readings for a scenario mode ("10sec", "30sec", "60sec").
     */
    public static int getUploadIntervalSeconds(String scenarioMode) {
        return Integer.parseInt(scenarioMode.replace("sec", ""));
    }

    /**
     * The c05b command for a scenario mode, in the order of the setting's choices.
     */
    public static byte[] scenarioModeToBytes(String scenarioMode) {
        switch (scenarioMode) {
            case "60sec":
                return CommandCodes.CODE_2;
            case "10sec":
                return CommandCodes.CODE_3;
            default:
                return CommandCodes.CODE_1;
        }
    }

    public static String getScenarioName(String scenarioMode) {
        switch (scenarioMode) {
            case "60sec":
                return "sleep";
            case "10sec":
                return "caution";
            default:
                return "normal";
        }
    }

    /** The birthday with the age in years, e.g. "1990-05-01 (35)"; "" without a birthday. */
    public static String formatBirthdayInfo(Context context, String birthday, String gender) {
        int age = age(birthday);
        return age < 0 ? "" : birthday + " (" + age + ")";
    }

    /** The gender's label from gender_list_value. */
    public static String formatGenderInfo(Context context, String birthday, String gender) {
        int index = Arrays.asList(context.getResources().getStringArray(R.array.gender_list)).indexOf(gender);
        return index < 0 ? gender : context.getResources().getStringArray(R.array.gender_list_value)[index];
    }

    /** Age and gender on one line, e.g. "35, Female". */
    public static String formatAgeGender(Context context, String birthday, String gender) {
        int age = age(birthday);
        String genderLabel = formatGenderInfo(context, birthday, gender);
        if (age < 0) return genderLabel;
        return genderLabel.isEmpty() ? String.valueOf(age) : age + ", " + genderLabel;
    }

    private static int age(String birthday) {
        if (birthday == null || !birthday.matches("\\d{4}[-/]\\d{2}[-/]\\d{2}")) return -1;
        Calendar now = Calendar.getInstance();
        int year = Integer.parseInt(birthday.substring(0, 4));
        int monthDay = Integer.parseInt(birthday.substring(5, 7)) * 100 + Integer.parseInt(birthday.substring(8, 10));
        int age = now.get(Calendar.YEAR) - year;
        if ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < monthDay) age--;
        return age;
    }

    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Decodes an image file, sampled down by powers of two while it stays at least the given size.
     */
    public static Bitmap decodeScaledBitmap(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * The c059 write: 0xCE, the name's length and 13 name bytes (zero padded), the layout the
     * device answers with.
     */
    public static byte[] encodeDeviceName(String name) {
        byte[] nameBytes = name.getBytes(ASCII);
        byte[] data = new byte[15];
        data[0] = (byte) 0xCE;
        data[1] = (byte) Math.min(nameBytes.length, 13);
        System.arraycopy(nameBytes, 0, data, 2, data[1]);
        return data;
    }

    /** Device text: ASCII up to the first zero byte. */
    public static String bytesToString(byte[] data) {
        int length = 0;
        while (length < data.length && data[length] != 0) length++;
        return new String(data, 0, length, ASCII);
    }

    /** Hex bytes for the log, e.g. "01 a0". */
    public static String formatBytes(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * The device's BBT date (c092, "20yy-MM-dd", the pattern BleManager parses) or time (c093,
     * "HH:mm:ss"): one byte per field, the layout Utility.convertTimeString writes.
     */
    public static String parseBbt(byte[] data, boolean isTime) {
        return String.format(Locale.US, isTime ? "%02d:%02d:%02d" : "20%02d-%02d-%02d", data[0], data[1], data[2]);
    }

    /** "5 ft 7 in" to centimetres. */
    public static String toCm(String feetInch) {
        String[] parts = feetInch.trim().split("\\s+");
        float cm = (Integer.parseInt(parts[0]) * 12 + Integer.parseInt(parts[2])) * 2.54f;
        return String.format(Locale.getDefault(), "%.1f", cm);
    }

    /** Centimetres as "5 ft 7 in" (tokens 0 and 2 are feet and inches). */
    public static String toFeetInch(float cm) {
        int inches = Math.round(cm / 2.54f);
        return String.format(Locale.getDefault(), "%d ft %d in", inches / 12, inches % 12);
    }

    public static String toKg(float pound) {
        return String.format(Locale.getDefault(), "%.1f", pound * 0.45359237f);
    }

    public static String toPound(float kg) {
        return String.format(Locale.getDefault(), "%.1f", kg / 0.45359237f);
    }

    /** A country_list value (the English country name) to its ISO code; "" when unknown. */
    public static String toCountryCode(String displayValue) {
        for (String code : Locale.getISOCountries()) {
            if (toCountryDisplayValue(code).equals(displayValue)) return code;
        }
        return "";
    }

    public static String toCountryDisplayValue(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH);
    }

    /** Lowest and highest reading; both 0 without readings. */
    public static double[] getMinMax(List<RealmTemperatureData> data) {
        if (data.isEmpty()) return new double[]{0, 0};
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (RealmTemperatureData d : data) {
            min = Math.min(min, d.getTempInCentigrade());
            max = Math.max(max, d.getTempInCentigrade());
        }
        return new double[]{min, max};
    }

    public static double getAverage(List<RealmTemperatureData> data) {
        if (data.isEmpty()) return 0;
        double sum = 0;
        for (RealmTemperatureData d : data) sum += d.getTempInCentigrade();
        return sum / data.size();
    }

    /**
     * The readings a chart scale shows: LIVE keeps all; the hour scales keep one reading per step
     * (the chart's minutes per x step), the first at least a step after the one kept before.
     */
    public static List<RealmTemperatureData> filterByScaleMode(List<RealmTemperatureData> data, ReaderAccountChartScaleView.ScaleMode mode) {
        int minuteStep;
        switch (mode) {
            case HR24: minuteStep = 120; break;
            case HR12: minuteStep = 60; break;
            case HR8: minuteStep = 40; break;
            case HR4: minuteStep = 20; break;
            case HR2: minuteStep = 10; break;
            default: return new ArrayList<>(data);
        }
        List<RealmTemperatureData> kept = new ArrayList<>();
        long last = 0;
        for (RealmTemperatureData d : data) {
            long time = d.getRecordTime().getTime();
            if (kept.isEmpty() || time - last >= minuteStep * 60000L) {
                kept.add(d);
                last = time;
            }
        }
        return kept;
    }
}
