package com.ixmeria.temppal.event;

/**
 * Device encodings of the BBT clock and time settings.
 */
public class Utility {

    /**
     * A digit string of two-digit fields ("yyMMddHHmmss" for c092, "HHmmss" for c093) as one byte
     * per field, the layout TemperatureConverter.parseBbt reads back.
     */
    public static byte[] convertTimeString(String digits) {
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2));
        }
        return data;
    }
}
