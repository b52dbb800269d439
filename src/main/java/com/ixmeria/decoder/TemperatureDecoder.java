/*
 * Converts raw sensor bytes into a temperature value using two lookup tables that the constructor
 * fills once. The voltage table supplies a divisor chosen by an index byte, and the curve table is
 * a descending resistance curve whose positions map to temperature steps. Both decode methods
 * share the same pipeline: assemble a count from the voltage bytes, apply a little-endian scale
 * and offset, derive a resistance, then interpolate on the curve. decodeCorrectedTemperature then
 * adds a band-dependent correction, while decodeSensorValue is a separate bit-packing conversion
 * that uses neither table.
 */
package com.ixmeria.decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TemperatureDecoder {
    /**
     * Maps index strings "65" to "85" to divisor strings, which are parsed on each lookup; "77" is
     * the fallback entry for any index byte not present.
     */
    private Map voltageTable;
    /**
     * Resistance curve stored as strings in strictly descending order; position in the list is the
     * temperature step, so the order of the add calls in initTables is significant.
     */
    private ArrayList curveTable;

    public TemperatureDecoder() {
        // The initial capacity of 21 matches the 21 entries that initTables adds.
        voltageTable = new HashMap(21);
        curveTable = new ArrayList();

        initTables();}

    /**
     * Only appends to both tables, so it relies on being called when the tables are empty.
     */
    private void initTables() {
        voltageTable.put("65", "29.629");
        voltageTable.put("66", "29.66");
        voltageTable.put("67", "29.691");
        voltageTable.put("68", "29.722");
        voltageTable.put("69", "29.753");
        voltageTable.put("70", "29.784");
        voltageTable.put("71", "29.815");
        voltageTable.put("72", "29.846");
        voltageTable.put("73", "29.877");
        voltageTable.put("74", "29.908");
        voltageTable.put("75", "29.939");
        voltageTable.put("76", "29.97");
        voltageTable.put("77", "30.001");
        voltageTable.put("78", "30.032");
        voltageTable.put("79", "30.063");
        voltageTable.put("80", "30.094");
        voltageTable.put("81", "30.125");
        voltageTable.put("82", "30.156");
        voltageTable.put("83", "30.187");
        voltageTable.put("84", "30.218");
        voltageTable.put("85", "30.249");

        // 141 entries (positions 0 to 140); with the minus-40 shift used by both decoders, they
        // span -40 to 100.
        curveTable.add("52.94");
        curveTable.add("49.61");
        curveTable.add("46.51");
        curveTable.add("43.62");
        curveTable.add("40.94");
        curveTable.add("38.44");
        curveTable.add("36.12");
        curveTable.add("33.95");
        curveTable.add("31.93");
        curveTable.add("30.05");
        curveTable.add("28.29");
        curveTable.add("26.61");
        curveTable.add("25.05");
        curveTable.add("23.59");
        curveTable.add("22.23");
        curveTable.add("20.96");
        curveTable.add("19.76");
        curveTable.add("18.65");
        curveTable.add("17.60");
        curveTable.add("16.63");
        curveTable.add("15.71");
        curveTable.add("14.84");
        curveTable.add("14.02");
        curveTable.add("13.25");
        curveTable.add("12.53");
        curveTable.add("11.86");
        curveTable.add("11.22");
        curveTable.add("10.63");
        curveTable.add("10.07");
        curveTable.add("9.541");
        curveTable.add("9.046");
        curveTable.add("8.572");
        curveTable.add("8.126");
        curveTable.add("7.706");
        curveTable.add("7.311");
        curveTable.add("6.938");
        curveTable.add("6.588");
        curveTable.add("6.257");
        curveTable.add("5.946");
        curveTable.add("5.651");
        curveTable.add("5.374");
        curveTable.add("5.109");
        curveTable.add("4.859");
        curveTable.add("4.623");
        curveTable.add("4.400");
        curveTable.add("4.189");
        curveTable.add("3.990");
        curveTable.add("3.801");
        curveTable.add("3.623");
        curveTable.add("3.454");
        curveTable.add("3.294");
        curveTable.add("3.141");
        curveTable.add("2.996");
        curveTable.add("2.858");
        curveTable.add("2.728");
        curveTable.add("2.604");
        curveTable.add("2.487");
        curveTable.add("2.376");
        curveTable.add("2.270");
        curveTable.add("2.170");
        curveTable.add("2.075");
        curveTable.add("1.984");
        curveTable.add("1.897");
        curveTable.add("1.815");
        curveTable.add("1.737");
        curveTable.add("1.662");
        curveTable.add("1.591");
        curveTable.add("1.524");
        curveTable.add("1.459");
        curveTable.add("1.398");
        curveTable.add("1.340");
        curveTable.add("1.284");
        curveTable.add("1.231");
        curveTable.add("1.180");
        curveTable.add("1.132");
        curveTable.add("1.086");
        curveTable.add("1.042");
        curveTable.add("1.000");
        curveTable.add("0.9599");
        curveTable.add("0.9216");
        curveTable.add("0.8851");
        curveTable.add("0.8501");
        curveTable.add("0.8168");
        curveTable.add("0.7849");
        curveTable.add("0.7545");
        curveTable.add("0.7254");
        curveTable.add("0.6974");
        curveTable.add("0.6707");
        curveTable.add("0.6451");
        curveTable.add("0.6207");
        curveTable.add("0.5973");
        curveTable.add("0.5743");
        curveTable.add("0.5523");
        curveTable.add("0.5313");
        curveTable.add("0.5112");
        curveTable.add("0.4920");
        curveTable.add("0.4736");
        curveTable.add("0.4560");
        curveTable.add("0.4392");
        curveTable.add("0.4230");
        curveTable.add("0.4076");
        curveTable.add("0.3925");
        curveTable.add("0.3781");
        curveTable.add("0.3642");
        curveTable.add("0.3510");
        curveTable.add("0.3383");
        curveTable.add("0.3261");
        curveTable.add("0.3144");
        curveTable.add("0.3032");
        curveTable.add("0.2925");
        curveTable.add("0.2822");
        curveTable.add("0.2722");
        curveTable.add("0.2626");
        curveTable.add("0.2534");
        curveTable.add("0.2445");
        curveTable.add("0.2360");
        curveTable.add("0.2279");
        curveTable.add("0.2201");
        curveTable.add("0.2126");
        curveTable.add("0.2054");
        curveTable.add("0.1984");
        curveTable.add("0.1917");
        curveTable.add("0.1852");
        curveTable.add("0.1790");
        curveTable.add("0.1731");
        curveTable.add("0.1673");
        curveTable.add("0.1618");
        curveTable.add("0.1564");
        curveTable.add("0.1513");
        curveTable.add("0.1464");
        curveTable.add("0.1416");
        curveTable.add("0.1370");
        curveTable.add("0.1326");
        curveTable.add("0.1283");
        curveTable.add("0.1242");
        curveTable.add("0.1203");
        curveTable.add("0.1164");
        curveTable.add("0.1128");
        curveTable.add("0.1092");
        curveTable.add("0.1058");
        curveTable.add("0.1026");
    }

    /**
     * Returns the interpolated curve position shifted by -40, or 0 when the resistance falls
     * outside the curve; 0 is also what a reading at position 40 produces. Each byte array must
     * hold enough bytes for the reads below, or ByteBuffer.getInt and the array indexing will
     * throw.
     */
    public double decodeRawTemperature(byte[] vbytes, byte[] ibytes, byte[] sbytes, byte[] obytes, boolean resnomial) {
        if (this.voltageTable.isEmpty()) {
            this.initTables();
        }
        double v;
        double r;
        double k;
        double res = 0;
        if (resnomial) {
            // With resnomial set, this is a 16-bit big-endian count from bytes 0 and 1; otherwise
            // it is a 14-bit count from bytes 2 and 3, because the 0x3F mask keeps only the low
            // six bits of byte 2.
            v = ((vbytes[0] & 0xFF) << 8) + (vbytes[1] & 0xFF);
        } else {
            v = ((vbytes[2] & 0x3F) << 8) + (vbytes[3] & 0xFF);
        }
        // getInt reads the first four bytes as a little-endian int, for example {0x40, 0x42, 0x0F,
        // 0x00} gives 1000000.
        int s = ByteBuffer.wrap(sbytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int o = ByteBuffer.wrap(obytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

        // Scale and offset are in millionths, with a zero scale treated as 1.0; for example s =
        // 1000000 and o = 500000 turn a count of 2048 into 2047.5.
        double scale = (s == 0) ? 1.0 : (double) s / 1000000;
        double offset = (double) o / 1000000;
        v = v * scale - offset;

        // The cast back to byte makes values above 127 negative, and those strings, like any value
        // outside 65 to 85, miss the table and use the "77" entry.
        byte i = (byte) (ibytes[0] & 0xFF);
        k = Double.parseDouble((String) ((this.voltageTable.get(String.valueOf(i)) == null) ? this.voltageTable.get("77")
                : this.voltageTable.get(String.valueOf(i))));
        // Example: resnomial with v = 2047.5 and k = 30.001 gives (33 / 2047.5) * 2047.5 / 30.001,
        // which is about 1.09996. A v of 0 or below yields an infinite or negative r, which fails
        // the range check below.
        r = resnomial ? (33d / v) * (4095d - v) / k : (33d / v) * (8191d - v) / k;
        int t = this.curveTable.size();
        // Out-of-range resistances skip interpolation and leave res at 0.
        if ((r <= Double.parseDouble((String) this.curveTable.get(0))) && (r >= Double.parseDouble((String) this.curveTable.get(t - 1)))) {
            int a = 0;
            double y = 0.0D;
            double B = 0.0D;
            double o1 = 0.0D;
            // find the first curve entry not above the resistance
            while ((a < t) && (!(r >= Double.parseDouble((String) this.curveTable.get(a))))) {
                a = a + 1;
            }
            // The range check guarantees r is at least the last entry, so the loop always stops
            // with a < t; a is 0 only when r equals the first entry exactly, which then
            // interpolates to -40.
            if (a < t) {
                if (a == 0) {
                    o1 = Double.parseDouble((String) this.curveTable.get(a));
                    y = Double.parseDouble((String) this.curveTable.get(a + 1));
                    B = a;
                } else {
                    o1 = Double.parseDouble((String) this.curveTable.get(a - 1));
                    y = Double.parseDouble((String) this.curveTable.get(a));
                    B = a - 1;
                }
            }
            // linear interpolation between curve entries; index 0 corresponds to -40
            res = B + (r - o1) / (y - o1) - 40.0D;
        }
        return res;
    }


    /**
     * Runs the same pipeline as decodeRawTemperature, then adds a correction to results between
     * 33.2 and 36. Out-of-range resistances still return 0.
     */
    public double decodeCorrectedTemperature(byte[] vbytes, byte[] ibytes, byte[] sbytes, byte[] obytes, boolean resnomial) {
        if (this.voltageTable.isEmpty()) {
            this.initTables();
        }
        double v;
        double r;
        double k;
        double res = 0;
        if (resnomial) {
            v = ((vbytes[0] & 0xFF) << 8) + (vbytes[1] & 0xFF);
        } else {
            v = ((vbytes[2] & 0x3F) << 8) + (vbytes[3] & 0xFF);
        }
        int s = ByteBuffer.wrap(sbytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int o = ByteBuffer.wrap(obytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

        double scale = (s == 0) ? 1.0 : (double) s / 1000000;
        double offset = (double) o / 1000000;
        v = v * scale - offset;

        byte i = (byte) (ibytes[0] & 0xFF);
        k = Double.parseDouble((String) ((this.voltageTable.get(String.valueOf(i)) == null) ? this.voltageTable.get("77")
                : this.voltageTable.get(String.valueOf(i))));
        r = resnomial ? (33d / v) * (4095d - v) / k : (33d / v) * (8191d - v) / k;
        int t = this.curveTable.size();
        // n stays 0 when the range check fails, but in that case res is also left at 0 and the
        // correction is skipped.
        double n = 0.0D;

        if ((r <= Double.parseDouble((String) this.curveTable.get(0))) && (r >= Double.parseDouble((String) this.curveTable.get(t - 1)))) {
            double dVar2 = 0.0D;
            double dVar3 = 0.0D;
            double dVar1 = 0.0D;
            int b = 0;

            // find the first curve entry not above the resistance
            while ((b < t) && (!(r >= Double.parseDouble((String) this.curveTable.get(b)))))
                b = b + 1;

            if (b < t) {
                if (b == 0) {
                    dVar1 = Double.parseDouble((String) this.curveTable.get(b));
                    dVar2 = Double.parseDouble((String) this.curveTable.get(b + 1));
                    dVar3 = b;
                } else {
                    dVar1 = Double.parseDouble((String) this.curveTable.get(b - 1));
                    dVar2 = Double.parseDouble((String) this.curveTable.get(b));
                    dVar3 = b - 1;
                }
            }

            // This is the same interpolation as in decodeRawTemperature; keep the two in step if
            // either changes.
            n = (dVar3 + ((r - dVar1) / (dVar2 - dVar1))) - 40.0D;
            // range-dependent correction between 33.2 and 36.0
            double fitcoeff = 0;
            // The bands are half-open [low, high) and checked in ascending order. Most steps lower
            // the coefficient by 0.095, so the added amount shrinks toward 0 at 36, and results at
            // or above 36 or below 33.2 get none.
            if (n < 34 && n >= 33.2) {
                fitcoeff = 1.95;
            } else if (n < 34.1 && n >= 34) {
                fitcoeff = 1.881;
            } else if (n < 34.2 && n >= 34.1) {
                fitcoeff = 1.805;
            } else if (n < 34.3 && n >= 34.2) {
                fitcoeff = 1.71;
            } else if (n < 34.4 && n >= 34.3) {
                fitcoeff = 1.615;
            } else if (n < 34.5 && n >= 34.4) {
                fitcoeff = 1.52;
            } else if (n < 34.6 && n >= 34.5) {
                fitcoeff = 1.4249999999999998;
            } else if (n < 34.7 && n >= 34.6) {
                fitcoeff = 1.3299999999999998;
            } else if (n < 34.8 && n >= 34.7) {
                fitcoeff = 1.2349999999999999;
            } else if (n < 34.9 && n >= 34.8) {
                fitcoeff = 1.14;
            } else if (n < 35 && n >= 34.9) {
                fitcoeff = 1.045;
            } else if (n < 35.1 && n >= 35) {
                fitcoeff = 0.95;
            } else if (n < 35.2 && n >= 35.1) {
                fitcoeff = 0.855;
            } else if (n < 35.3 && n >= 35.2) {
                fitcoeff = 0.76;
            } else if (n < 35.4 && n >= 35.3) {
                fitcoeff = 0.6649999999999999;
            } else if (n < 35.5 && n >= 35.4) {
                fitcoeff = 0.57;
            } else if (n < 35.6 && n >= 35.5) {
                fitcoeff = 0.475;
            } else if (n < 35.7 && n >= 35.6) {
                fitcoeff = 0.38;
            } else if (n < 35.8 && n >= 35.7) {
                fitcoeff = 0.285;
            } else if (n < 35.9 && n >= 35.8) {
                fitcoeff = 0.19;
            } else if (n < 36 && n >= 35.9) {
                fitcoeff = 0.095;
            }
            // Example: n = 34.696 falls in [34.6, 34.7), so res = 34.696 + 1.33, about 36.026.
            res = n + fitcoeff;
        }
        return res;
    }

    /**
     * Packs a 12-bit count and multiplies it by TEMPCALCVALUE. Bits 11 and 10 come from the low
     * two bits of data[0], bits 9 and 8 from the top two bits of data[1], bits 7 to 2 from the low
     * six bits of data[1], and bits 1 and 0 from the top two bits of data[2]. The count ranges
     * from 0 to 4095, so the result lies between 0 and about 12.603; data needs at least three
     * bytes.
     */
    public double decodeSensorValue(byte[] data) {
        return ((data[2] & 0xC0) >> 6 | (data[1] & 0x3F) << 2 | (((data[0] & 0x03) << 2) | (data[1] & 0xC0) >> 6) << 8) * TEMPCALCVALUE;
    }

    /**
     * Declared after its use, which is legal for a static final field; the only reader is
     * decodeSensorValue.
     */
    private static final double TEMPCALCVALUE = 0.003077674645823156;
}
