/*
 * Stand-in for the Bluetooth LE thermometer, played through Robolectric's Bluetooth shadows.
 * It advertises under its name (the app keeps names containing "Temp Pal"), accepts the app's GATT
 * connection and offers what service/BleManager and model/BluetoothGattWrapper look for:
 * service c050 (c053/c058/c057 calibration, c059 name, c05a samples with the 2902 descriptor,
 * c05b mode), 180a (2a25 serial, 2a26 firmware revision) and c090 (c092/c093 BBT date and time,
 * c094 offline block, c095 block index or 0xef clear, c096 offline state: 0xa0 data waiting,
 * 0xb0 storage on). Reads answer the characteristic's value; writes keep the written value.
 * Samples go out on c05a once the app has enabled notifications (2902), as the frame the app
 * decodes: firmware "V3"/"C3" and later send mV and centi-degrees, each big-endian 16-bit;
 * older firmware sends a 12-bit voltage count and the 14-bit sensor count that the app's
 * TemperatureDecoder turns back into the temperature given (nearest count).
 * Use: Thermometer t = Thermometer.install("AA:BB:CC:DD:EE:01", "Temp Pal 01", -50);
 * t.setTemperature(37.2); t.setVoltage(3.9); t.notifySample(); t.disconnect();
 * Until set, the temperature is 0 (a frame the app ignores) and the voltage 3.9 V; firmware "V1.15".
 * notifySample and disconnect hand the event to the app's main thread before they return.
 */
package com.ixmeria.temppal.thermometer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.ixmeria.decoder.TemperatureDecoder;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Thermometer {
    private static final int R = BluetoothGattCharacteristic.PROPERTY_READ, W = BluetoothGattCharacteristic.PROPERTY_WRITE,
            N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final UUID CCCD = uuid("2902");
    /** This unit's calibration: c053 voltage-table key, c058 scale and c057 offset in millionths. */
    private static final byte[] KEY = {77}, SCALE = le(1002000), OFFSET = le(3000000);
    /** Temperature the app decodes from each 14-bit count: [0] offline blocks, [1] live samples. */
    private static final double[][] decoded = new double[2][];
    private static double voltageStep;

    private final String address;
    private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final BluetoothGattService[] services;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private String firmware = "V1.15";
    private double celsius, volts = 3.9;
    private int[] offline = new int[0];
    private boolean storageOn;

    private Thermometer(String address, String name) {
        this.address = address;
        services = new BluetoothGattService[]{
                service("c050", "c053", R, "c057", R, "c058", R, "c059", R | W, "c05a", N, "c05b", R | W),
                service("180a", "2a25", R, "2a26", R),
                service("c090", "c092", R | W, "c093", R | W, "c094", R, "c095", W, "c096", R | W)};
        chars.get("c05a").addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        chars.get("c053").setValue(KEY);
        chars.get("c058").setValue(SCALE);
        chars.get("c057").setValue(OFFSET);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII), label = new byte[15];
        label[0] = (byte) 0xCE;
        label[1] = (byte) Math.min(nameBytes.length, 13);
        System.arraycopy(nameBytes, 0, label, 2, label[1]);
        chars.get("c059").setValue(label);
        chars.get("c05b").setValue(new byte[0]);
        chars.get("2a25").setValue(address.replace(":", "").getBytes(StandardCharsets.US_ASCII));
        Calendar now = Calendar.getInstance();
        chars.get("c092").setValue(new byte[]{(byte) (now.get(Calendar.YEAR) % 100), (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH)});
        chars.get("c093").setValue(new byte[]{(byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)});
        chars.get("c094").setValue(new byte[20]);
    }

    /** Turns the phone's Bluetooth on and puts the thermometer in range: current and later scans see it. */
    public static Thermometer install(String address, String name, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        final Thermometer t = new Thermometer(address, name);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(t::accept);
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        ShadowLooper.idleMainLooper();
        return t;
    }

    /** Firmware revision answered on 2a26 at the next connection; it also picks the sample frame. */
    public void setFirmware(String revision) {
        firmware = revision;
    }

    public void setTemperature(double celsius) {
        this.celsius = celsius;
    }

    public void setVoltage(double volts) {
        this.volts = volts;
    }

    /** Samples stored while away (30 s apart), offered through c096/c094 at the next connection. The app reads 240. */
    public void setOfflineData(double... celsius) {
        offline = new int[celsius.length];
        for (int i = 0; i < celsius.length; i++) {
            offline[i] = count(celsius[i], 0);
        }
    }

    public boolean isConnected() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    /** Notifies one sample on c05a; false when not connected or notifications are not enabled. */
    public boolean notifySample() {
        BluetoothGattCharacteristic samples = chars.get("c05a");
        if (!isConnected() || !Arrays.equals(samples.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        byte[] frame;
        if (newFrame()) {
            int mv = (int) Math.round(volts * 1000), centi = (int) Math.round(celsius * 100);
            frame = new byte[]{(byte) (mv >> 8), (byte) mv, (byte) (centi >> 8), (byte) centi};
        } else {
            int t = count(celsius, 1), v = (int) Math.max(0, Math.min(4095, Math.round(volts / voltageStep)));
            frame = new byte[]{(byte) (v >> 10 & 0x03), (byte) ((v >> 8 & 0x03) << 6 | v >> 2 & 0x3F), (byte) ((v & 0x03) << 6 | t >> 8), (byte) t};
        }
        samples.setValue(frame);
        app.onCharacteristicChanged(gatt, samples, frame);
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** The thermometer drops the link (out of range, switched off); it accepts the app's next connection. */
    public void disconnect() {
        if (isConnected()) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address);
            ShadowLooper.idleMainLooper();
        }
    }

    private void accept(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = Shadow.extract(connection);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(chars.get("c05a"));
        chars.get("c05a").getDescriptor(CCCD).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        chars.get("2a26").setValue(firmware.getBytes(StandardCharsets.US_ASCII));
        chars.get("c096").setValue(new byte[]{(byte) (offline.length > 0 ? 0xA0 : storageOn ? 0xB0 : 0x00)});
        gatt = connection;
        shadow.notifyConnection(address);
    }

    /** What the thermometer does with a write before it acknowledges it. */
    private void received(BluetoothGattCharacteristic c) {
        String id = c.getUuid().toString().substring(4, 8);
        byte[] value = c.getValue();
        if (id.equals("c096")) {
            storageOn = value[0] == (byte) 0xB0;
        } else if (id.equals("c095") && value[0] == (byte) 0xEF) {
            offline = new int[0];
        } else if (id.equals("c095") && (value[0] & 0xFF) >= 0xC1 && (value[0] & 0xFF) <= 0xD8) {
            byte[] block = new byte[20];
            for (int i = 0, first = ((value[0] & 0xFF) - 0xC1) * 10; i < 10 && first + i < offline.length; i++) {
                block[2 * i] = (byte) (offline[first + i] >> 8);
                block[2 * i + 1] = (byte) offline[first + i];
            }
            chars.get("c094").setValue(block);
        }
    }

    private boolean newFrame() {
        try {
            return (firmware.startsWith("V") || firmware.startsWith("C")) && Integer.parseInt(firmware.substring(1).split("\\.")[0]) >= 3;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The 14-bit sensor count the app decodes nearest to celsius (offline: uncorrected; live: corrected). */
    private static int count(double celsius, int kind) {
        if (decoded[kind] == null) {
            TemperatureDecoder decoder = new TemperatureDecoder();
            decoded[kind] = new double[1 << 14];
            for (int c = 0; c < 1 << 14; c++) {
                byte[] frame = {0, 0, (byte) (c >> 8), (byte) c};
                decoded[kind][c] = kind == 0 ? decoder.decodeRawTemperature(frame, KEY, SCALE, OFFSET, false)
                        : decoder.decodeCorrectedTemperature(frame, KEY, SCALE, OFFSET, false);
            }
            voltageStep = decoder.decodeSensorValue(new byte[]{0, 0, 0x40});
        }
        int best = 0;
        for (int c = 1; c < 1 << 14; c++) {
            if (Math.abs(decoded[kind][c] - celsius) < Math.abs(decoded[kind][best] - celsius)) {
                best = c;
            }
        }
        return best;
    }

    private BluetoothGattService service(String id, Object... charIdsAndProperties) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < charIdsAndProperties.length; i += 2) {
            int properties = (Integer) charIdsAndProperties[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid((String) charIdsAndProperties[i]), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(c);
            chars.put((String) charIdsAndProperties[i], c);
        }
        return service;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static byte[] le(int millionths) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(millionths).array();
    }

    /** The app's callback as the thermometer's end of the link sees it: writes reach the device first. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received(c);
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
