/*
 * Wraps one Bluetooth LE GATT connection to a temperature device and holds that device's readings
 * and settings. Characteristics must be registered with addCharac by UUID string; the write, read
 * and notification helpers look them up there and do nothing but log when a UUID is absent. The
 * constructor starts a timed RxJava sequence that enables notifications on characteristic c05a
 * (retrying every 4 seconds until setIsWriteSuccess(true)) and then writes a command to c05b.
 * Temperature updates keep a running high and low and move the connection state from START to
 * SAVE.
 */
package com.ixmeria.temppal.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.ixmeria.temppal.event.CommandCodes;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.event.TimestampedData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BluetoothGattWrapper {

    /**
     * Voltage holds this value until setVoltage is called, so callers can compare against it to
     * tell that no voltage has been received yet.
     */
    public static final double IMPOSSIBLE_VOLTAGE_NUMBER = 1000d;
    /**
     * The high starts far below any real reading and the low far above, so the first reading
     * replaces both. For example, a first reading of 36.5 sets both highest and lowest to 36.5.
     */
    private static final double IMPOSSIBLE_HIGHEST_NUMBER = -1000D;
    private static final double IMPOSSIBLE_LOWEST_NUMBER = 1000D;
    private BluetoothGatt gatt;
    /**
     * Created once by the first delayed tryEnableNotification and never set back to null, so later
     * delayed calls take the one-shot branch instead of starting a second loop.
     */
    private Subscription repeatNotifySubscription;
    /**
     * Keyed by the exact UUID string passed to addCharac; lookups in this class use the full
     * lowercase 128-bit form, so a key in another form will not match.
     */
    private Map<String, BluetoothGattCharacteristic> characteristicMap = new HashMap<>();
    private String userLoginName, deviceName, serialNumber, firmwareRevision;
    private String scenarioMode = "30sec";
    /**
     * isWriteSuccess is the stop condition for the notification retry loop and is cleared at the
     * start of each timed sequence.
     */
    private boolean isSupportOfflineStorage = false, hasOfflineData = false,
            isEnableOfflineStorage = false, isUserClickDisconnect = false, isWriteSuccess = false;
    private Date sessionStartTime;
    private String bbtSetDate, bbtDataTime;
    private CONNECTION_STATE state = CONNECTION_STATE.INIT;
    private double latestTempInCentigrade = 0D, highestTempInCentigrade = IMPOSSIBLE_HIGHEST_NUMBER, lowestTempInCentigrade = IMPOSSIBLE_LOWEST_NUMBER, voltage = IMPOSSIBLE_VOLTAGE_NUMBER;
    /**
     * Null until resetNotifyCount runs, which happens 8 seconds after construction; incNotifyCount
     * before then unboxes null and throws NullPointerException.
     */
    private Integer notifyCount;

    /**
     * 嘗試開啟設定Notification
     *
     * @param isDelayEnable 為true且尚未排程時，每4秒重試直到寫入成功
     */
    private void tryEnableNotification(final BluetoothGatt gatt, boolean isDelayEnable) {

        // interval(0, 4) emits at once and then every 4 seconds; each tick runs on the main thread
        // and writes the descriptor again while isWriteSuccess is still false.
        if (isDelayEnable && repeatNotifySubscription == null) {
            repeatNotifySubscription = Observable.interval(0l, 4l, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            if (!isWriteSuccess)
                                checkCharAndWriteDescriptor(gatt);
                        }
                    });
        } else {
            // Reached when no retry is wanted or a retry subscription already exists; it writes
            // the descriptor exactly once.
            checkCharAndWriteDescriptor(gatt);
        }

    }

    /**
     * Enables notifications for characteristic c05a in two steps. The local flag only makes
     * Android deliver notifications, and the device itself starts sending only after the 0x2902
     * Client Characteristic Configuration descriptor is written with the enable value. If c05a is
     * not registered yet, it returns early, and the retry loop tries again on the next tick.
     */
    private void checkCharAndWriteDescriptor(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = characteristicMap.get("0000c05a-0000-1000-8000-00805f9b34fb");
        if (characteristic == null) {
            System.out.println(">>>>Error 沒有此特徵值");
            return;
        }

        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Two wrappers are equal when their devices have the same MAC address, even if they hold
     * different BluetoothGatt objects; both must hold a non-null gatt.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        return getMacAddress().equals(
                ((BluetoothGattWrapper) object).getMacAddress()
        );
    }

    @Override
    public int hashCode() {
        // Uses the same MAC address as equals, so equal wrappers hash alike; a wrapper with no
        // gatt hashes to 0.
        return gatt != null ? getMacAddress().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "裝置Address: " + getMacAddress();
    }

    /**
     * Starts initProcessOnlyNotification right away. At 8 seconds it resets the notify count and
     * enables notifications, and at 10 seconds it writes CODE_7 to c05b, so characteristics should
     * be registered before those steps run.
     */
    public BluetoothGattWrapper(BluetoothGatt gatt) {
        this.gatt = gatt;

        initProcessOnlyNotification();
    }

    public BluetoothDevice getDevice() {
        return gatt.getDevice();
    }

    /**
     * Sets the value on the cached characteristic and queues the write; the device's answer comes
     * back through the platform GATT callback, not from this method.
     */
    public void writeCharacteristic(String characteristicUUID, byte[] value) {

        BluetoothGattCharacteristic characteristic = characteristicMap.get(characteristicUUID);

        if (characteristic == null) {
            Log.e("BluetoothGattWrapper錯誤", ">>>不存在此特徵值:(" + characteristicUUID + ")");
            return;
        }

        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);

    }

    public void readCharacteristic(String characteristicUUID) {
        BluetoothGattCharacteristic characteristic = characteristicMap.get(characteristicUUID);

        if (characteristic == null) {
            Log.e("BluetoothGattWrapper錯誤", ">>>不存在此特徵值:(" + characteristicUUID + ")");
            return;
        }

        gatt.readCharacteristic(characteristic);
    }

    public void disconnect() {
        gatt.disconnect();
    }

    /**
     * Stops the retry loop first so that no later tick writes a descriptor through a closed gatt.
     */
    public void close() {
        if (repeatNotifySubscription != null && !repeatNotifySubscription.isUnsubscribed())
            repeatNotifySubscription.unsubscribe();
        gatt.close();
    }

    public String getMacAddress() {
        return gatt.getDevice().getAddress();
    }

    public String getUserLoginName() {
        return userLoginName;
    }

    /**
     * True only after a temperature has arrived while the state was START.
     */
    public boolean isSaveAvailable() {
        return state == CONNECTION_STATE.SAVE;
    }

    public double getLatestTempInCentigrade() {
        return latestTempInCentigrade;
    }

    public double getHighestTempInCentigrade() {
        return highestTempInCentigrade;
    }

    public double getLowestTempInCentigrade() {
        return lowestTempInCentigrade;
    }

    public double getVoltage() {
        return voltage;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getScenarioMode() {
        return scenarioMode;
    }

    public boolean isUserClickDisconnect() {
        return isUserClickDisconnect;
    }

    public Date getSessionStartTime() {
        return sessionStartTime;
    }

    public BluetoothGattWrapper.CONNECTION_STATE getState() {
        return state;
    }

    public String getBbtSetDate() {
        return bbtSetDate;
    }

    public String getBbtDataTime() {
        return bbtDataTime;
    }

    public boolean getSupportOfflineStorage() {
        return isSupportOfflineStorage;
    }

    public boolean getHaveOfflineStorageData() {
        return hasOfflineData;
    }

    public boolean getEnableOfflineStorage() {
        return isEnableOfflineStorage;
    }

    public Integer getNotifyCount() {
        return notifyCount;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setUserLoginName(String userLoginName) {
        this.userLoginName = userLoginName;
    }

    /**
     * The first reading after START switches the state to SAVE. For example, readings 36.5, 37.2
     * and 36.8 leave latest at 36.8, highest at 37.2 and lowest at 36.5.
     */
    public void setLatestTempInCentigrade(double latestTempInCentigrade) {

        if (state == CONNECTION_STATE.START) {
            state = CONNECTION_STATE.SAVE;
        }

        this.latestTempInCentigrade = latestTempInCentigrade;
        if (highestTempInCentigrade < latestTempInCentigrade) {
            highestTempInCentigrade = latestTempInCentigrade;
        }
        if (latestTempInCentigrade < lowestTempInCentigrade) {
            lowestTempInCentigrade = latestTempInCentigrade;
        }
    }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    public void addCharac(String uuid, BluetoothGattCharacteristic characteristic) {
        characteristicMap.put(uuid, characteristic);
    }

    public BluetoothGattCharacteristic getCharac(String uuid) {
        return characteristicMap.get(uuid);
    }

    /**
     * When the first byte is 0xCE, the name is bytes 2 through 14, so the array must hold at least
     * 15 bytes. Any other payload is converted whole. An empty array throws on the first index.
     */
    public void setDeviceName(byte[] deviceNameByte) {
        //開頭為0xCE時，從第3個位元組起取13個位元組作為名稱
        if (deviceNameByte[0] == (byte) 0xCE) {
            byte[] temp = new byte[13];
            System.arraycopy(deviceNameByte, 2, temp, 0, temp.length);
            deviceName = TemperatureConverter.bytesToString(temp);
        } else {
            deviceName = TemperatureConverter.bytesToString(deviceNameByte);
        }
    }

    /**
     * Passing true cancels the retry loop. Passing false only clears the flag and leaves the old
     * subscription in place.
     */
    public void setIsWriteSuccess(boolean isWriteSuccess) {
        if (isWriteSuccess && repeatNotifySubscription != null && !repeatNotifySubscription.isUnsubscribed())
            repeatNotifySubscription.unsubscribe();
        this.isWriteSuccess = isWriteSuccess;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public void setScenarioMode(String scenarioMode) {
        this.scenarioMode = scenarioMode;
    }

    public void setUserClickDisconnect(boolean isUserClickDisconnect) {
        this.isUserClickDisconnect = isUserClickDisconnect;
    }

    public void setSessionStartTime(Date sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    public void setBbtSetDate(String bbtSetDate) {
        this.bbtSetDate = bbtSetDate;
    }

    public void setBbtDataTime(String bbtDataTime) {
        this.bbtDataTime = bbtDataTime;
    }

    public void setSupportOfflineStorage(boolean isSupportOfflineStorage) {
        this.isSupportOfflineStorage = isSupportOfflineStorage;
    }

    public void setHaveOfflineData(boolean isHaveOfflineData) {
        this.hasOfflineData = isHaveOfflineData;
    }

    public void setEnableOfflineStorage(boolean isEnableOfflineStorage) {
        this.isEnableOfflineStorage = isEnableOfflineStorage;
    }

    public void setState(CONNECTION_STATE state) {
        this.state = state;
    }

    private void resetNotifyCount() {
        notifyCount = 0;
    }

    public void incNotifyCount() {
        notifyCount++;
    }

    /**
     * Sends the current scenarioMode, "30sec" unless changed, to c05b, the same write that ends
     * reconnectProcess.
     */
    public void applyScenarioMode() {
        writeCharacteristic("0000c05b-0000-1000-8000-00805f9b34fb", TemperatureConverter.scenarioModeToBytes(scenarioMode));
    }

    /**
     * Selects an offline record by writing the index to c095 on the main thread, waits 300 ms,
     * then reads c094, so the read is not issued before the index write. The record arrives
     * through the GATT read callback.
     */
    public void readOfflineData(final byte[] index) {
        System.out.println(">>>>> receive offline data in index : " + TemperatureConverter.formatBytes(index) + " <<<<<");
        //1.先設定查詢的index編號
        //2.讀取傳回值
        Observable.just(false)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean result) {
                        writeCharacteristic("0000c095-0000-1000-8000-00805f9b34fb", index);
                        return result;
                    }
                })//設定查詢index編號
                .delay(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<Boolean>() {
                            @Override
                            public void call(Boolean result) {
                                readCharacteristic("0000c094-0000-1000-8000-00805f9b34fb");
                            }
                        }
                );
    }

    /**
     * 8秒後開啟通知，2秒後送出指令，16秒後進入START狀態，
     * 再1秒後送出模式設定並發出事件
     */
    private void initProcess() {
        // Clears the write flag so the retry loop started below keeps running until a new
        // descriptor write is confirmed.
        setIsWriteSuccess(false);
        System.out.println(">>>>>>initProcess");
        // Each step runs after the delays add up: notifications at 8 seconds, CODE_7 at 10, state
        // START at 26, and the scenario write plus the 3001 event at 27. Each delay moves to a
        // background scheduler, so observeOn returns every step to the main thread.
        Observable.just(false)
                .delay(8, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean result) {
                        tryEnableNotification(gatt, true);
                        return result;
                    }
                })
                .delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean result) {
                        writeCharacteristic("0000c05b-0000-1000-8000-00805f9b34fb", CommandCodes.CODE_7);
                        return result;
                    }
                })
                .delay(16, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean result) {
                        state = CONNECTION_STATE.START;
                        return result;
                    }
                })
                .delay(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean result) {
                        writeCharacteristic("0000c05b-0000-1000-8000-00805f9b34fb", TemperatureConverter.scenarioModeToBytes(scenarioMode));
                        RxEventBus.INSTANCE.post(new TimestampedData(3001L, this));
                    }
                });
    }

    /**
     * Does the first two steps of initProcess, notifications at 8 seconds and CODE_7 at 10,
     * without changing state or posting an event.
     */
    private void initProcessOnlyNotification() {
        setIsWriteSuccess(false);
        System.out.println(">>>>>>initProcessOnlyNotification");
        Observable.just(false)
                .delay(8, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean result) {
                        resetNotifyCount();
                        tryEnableNotification(gatt, true);
                        return result;
                    }
                })
                .delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean result) {
                        writeCharacteristic("0000c05b-0000-1000-8000-00805f9b34fb", CommandCodes.CODE_7);
                    }
                });
    }

    /**
     * 重連處理流程：2秒後開啟通知，再2秒後送出模式設定
     */
    public void reconnectProcess() {
        setIsWriteSuccess(false);

        System.out.println(">>>>>>reconnectProcess");
        Observable.just(false)
                .delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean result) {
                        tryEnableNotification(gatt, false);
                        return result;
                    }
                })
                .delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean result) {
                        writeCharacteristic("0000c05b-0000-1000-8000-00805f9b34fb", TemperatureConverter.scenarioModeToBytes(scenarioMode));
                    }
                });
    }

    /**
     * 連線狀態，START後收到溫度即進入SAVE
     */
    public enum CONNECTION_STATE {
        INIT, INIT_END, START, SAVE
    }

}
