package com.ixmeria.decoder;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Raw thermometer bytes to temperatures. Expected values are worked out from the decoder's
 * tables: count 2145 with voltage key 77 (30.001) gives the ratio 33 / 2145 * 1950 / 30.001 =
 * 0.99997, just below curve entry 77 (1.000 = 37 degrees), so 37 + (0.99997 - 1.000) /
 * (0.9599 - 1.000) = 37.00083.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureDecoderTest {
    private static final byte[] KEY_77 = {77};
    private static final byte[] NONE = le(0);

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    @Test
    public void rawTemperatureFromTheCountAndVoltageKey() {
        TemperatureDecoder decoder = new TemperatureDecoder();
        assertEquals(37.00083, decoder.decodeRawTemperature(new byte[]{0x08, 0x61}, KEY_77, NONE, NONE, true), 1e-4);
        // 14-bit count in bytes 2-3: the top two bits of 0xC8 are dropped, 2145 again, against full
        // scale 8191: ratio 33 / 2145 * 6046 / 30.001 = 3.10041 -> 11.2799
        assertEquals(11.2799, decoder.decodeRawTemperature(new byte[]{0, 0, (byte) 0xC8, 0x61}, KEY_77, NONE, NONE, false), 1e-3);
        // scale 1.002 and offset 3: 2145 becomes 2146.29 -> ratio 0.99870 -> 37.0323
        assertEquals(37.0323, decoder.decodeRawTemperature(new byte[]{0x08, 0x61}, KEY_77, le(1002000), le(3000000), true), 1e-3);
        // key 65 (29.629) raises the ratio to 1.01252 -> 36.7019; an unknown key falls back to 77
        assertEquals(36.7019, decoder.decodeRawTemperature(new byte[]{0x08, 0x61}, new byte[]{65}, NONE, NONE, true), 1e-3);
        assertEquals(37.00083, decoder.decodeRawTemperature(new byte[]{0x08, 0x61}, new byte[]{(byte) 0x90}, NONE, NONE, true), 1e-4);
        // a count of 0 puts the ratio outside the curve: 0
        assertEquals(0, decoder.decodeRawTemperature(new byte[]{0, 0}, KEY_77, NONE, NONE, true), 0);
    }

    @Test
    public void correctedTemperatureLiftsTheLowBands() {
        TemperatureDecoder decoder = new TemperatureDecoder();
        // count 2060 gives 34.9866, in the [34.9, 35.0) band: + 1.045
        byte[] v2060 = {0x08, 0x0C};
        assertEquals(34.9866, decoder.decodeRawTemperature(v2060, KEY_77, NONE, NONE, true), 1e-3);
        assertEquals(34.9866 + 1.045, decoder.decodeCorrectedTemperature(v2060, KEY_77, NONE, NONE, true), 1e-3);
        // 37.0 is above the bands and stays
        assertEquals(37.00083, decoder.decodeCorrectedTemperature(new byte[]{0x08, 0x61}, KEY_77, NONE, NONE, true), 1e-4);
    }

    @Test
    public void sensorValueIsATwelveBitCountTimesTheFactor() {
        TemperatureDecoder decoder = new TemperatureDecoder();
        assertEquals(4095 * 0.003077674645823156, decoder.decodeSensorValue(new byte[]{0x03, (byte) 0xFF, (byte) 0xC0}), 1e-9);
        // 1000 = 0b0011_1110_1000: bits 10-11 from data[0], 8-9 from the top of data[1], 2-7 from its low bits, 0-1 from data[2]
        assertEquals(1000 * 0.003077674645823156, decoder.decodeSensorValue(new byte[]{0x00, (byte) 0xFA, 0x00}), 1e-9);
    }
}
