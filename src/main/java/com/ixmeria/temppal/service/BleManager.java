/*
 * Manages Bluetooth LE for Temp Pal thermometers: it scans for devices whose name contains "Temp
 * Pal", connects over GATT, reads device, calibration and storage characteristics, decodes live
 * temperature samples into stored records, and downloads samples the device kept while offline.
 * Scan results and connection, discovery and sample changes are posted to RxEventBus as
 * TimestampedData with numeric codes. GATT callbacks arrive off the main thread and mostly post
 * their work to the main looper before touching connectedGatts, reconnectingGatts and the
 * per-device maps, and several public methods enforce the main thread with checkMainThread.
 * Characteristic reads share one queue that each completion callback advances, and a loop started
 * in the constructor keeps retrying connections for wrappers parked in reconnectingGatts.
 */
package com.ixmeria.temppal.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ixmeria.decoder.TemperatureDecoder;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CommandCodes;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * BleManager is a class that handles all Bluetooth LE functions
 */

// using the lollipop scanner if available
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleManager {
    // should use scanCallback instead of leScanCallback
    private static final boolean useScanCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Used for toasts, the Bluetooth system service and connectGatt; held for the life of this
     * manager.
     */
    private final Context context;

    /**
     * Left null when the system has no Bluetooth service, in which case the constructor returns
     * early.
     */
    private BluetoothManager bluetoothManager;
    /**
     * Null when there is no adapter; startScan checks for this, and the reconnect loop is never
     * started in that case.
     */
    private BluetoothAdapter bluetoothAdapter;

    // LE scan related fields
    private BluetoothAdapter.LeScanCallback legacyScanCallback;
    /**
     * Only set on Lollipop and later; getBluetoothLeScanner returns null while Bluetooth is off,
     * which setModernScanning turns into a RuntimeException.
     */
    private BluetoothLeScanner leScanner;
    /**
     * Not assigned in this class, so startScan receives it as null.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private ScanCallback scanCallback;
    /**
     * Timer subscription that ends the current scan after scanTimeoutSeconds; the stop paths use
     * it to tell whether a scan they started is still running.
     */
    private Subscription scanSubscription;
    /**
     * Read each time a scan starts, so setScanTimeout only affects later scans; defaults to 60
     * seconds.
     */
    private int scanTimeoutSeconds = 60;

    // GATT related fields
    private Queue<BluetoothGattDescriptor> pendingDescriptorWrites = new LinkedList<>();
    /**
     * Concurrent because queueCharacteristicRead adds on the main thread while
     * onCharacteristicRead removes on the GATT callback thread.
     */
    private Queue<BluetoothGattCharacteristic> pendingCharacteristicReads = new ConcurrentLinkedQueue<>();
    /**
     * The callbacks below take characteristic writes before reads but after descriptor writes, so
     * the three queues together give one operation at a time across all devices.
     */
    private Queue<BluetoothGattCharacteristic> pendingCharacteristicWrites = new LinkedList<>();
    /**
     * Remembers which connection each queued characteristic belongs to, since the read queue is
     * shared by every connected device and the next read must be issued on the right
     * BluetoothGatt.
     */
    private final Map<BluetoothGattCharacteristic, BluetoothGatt> readGatts = new ConcurrentHashMap<>();
    /**
     * Set by startScan and cleared by stopScan or when the scan timer fires; onScanFailed does not
     * clear it.
     */
    private boolean scanning = false;

    // service related fields
    private Map<String, byte[]> calibrationBlockA = new HashMap<>();
    /**
     * Filled from c058 reads; with the A and C blocks it is passed to the decoder for old-format
     * samples.
     */
    private Map<String, byte[]> calibrationBlockB = new HashMap<>();
    /**
     * Filled from c057 reads.
     */
    private Map<String, byte[]> calibrationBlockC = new HashMap<>();
    /**
     * One decoder shared by all devices; each call is given that device's calibration blocks.
     */
    private TemperatureDecoder decoder = new TemperatureDecoder();
    /**
     * The sample format flag and the three calibration blocks are kept per login name, so each
     * connected device's samples are decoded with its own firmware revision and calibration.
     */
    private Map<String, Boolean> useNewTempFormat = new HashMap<>();

    /**
     * Live connections keyed by the wrapper's MAC address; the insertion order of a LinkedHashMap
     * decides which wrapper the find methods return first.
     */
    private LinkedHashMap<String, BluetoothGattWrapper> connectedGatts = new LinkedHashMap<>();
    /**
     * Wrappers whose link dropped without an explicit user disconnect; the reconnect loop retries
     * each one, and a successful connect moves it back into connectedGatts.
     */
    private LinkedHashMap<String, BluetoothGattWrapper> reconnectingGatts = new LinkedHashMap<>();

    // The blocks of each login name's offline download.
    private Map<String, ArrayList<byte[]>> offlineDataBlocks = new HashMap<>();

    /**
     * Opens a toast and stops early when the device has no Bluetooth service or adapter, leaving
     * the scanner and reconnect loop unset.
     */
    public BleManager(Context context) {
        this.context = context;

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            // Bluethooth This will returns a handle to the Android device's Bluetooth hardware.
            // It is a good practice to check that null is not returned from the this function.
            Toast.makeText(context, R.string.TOAST_BLUETOOTH_NOT_SUPPORTED, Toast.LENGTH_LONG).show();
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(context, R.string.TOAST_BLUETOOTH_NOT_SUPPORTED, Toast.LENGTH_LONG).show();
            return;
        }
        // After building the scan callbacks, starts a reconnect loop that runs for the life of
        // this object: wait 5 s, try connectDevice for every wrapper in reconnectingGatts, wait 6
        // s, close attempts that did not become connected, wait 3 s, then repeatWhen resubscribes
        // and the cycle starts again.
        initScanner();

        // 背景常駐訂閱 (每5秒接收重連的BluetoothGattWrapper資料串流，之後則連線)
        Observable.just(1).delay(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Object, Observable<BluetoothGattWrapper>>() {
                    @Override
                    public Observable<BluetoothGattWrapper> call(Object o) {
                        // Copies the values so the loop iterates a snapshot, unaffected by
                        // connection callbacks that add or remove wrappers while the attempts are
                        // in flight. An empty map emits nothing, and the cycle just repeats.
                        return Observable.from(new ArrayList<>(reconnectingGatts.values()));
                    }
                })

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<BluetoothGattWrapper, BluetoothGatt>() {
                    @Override
                    public BluetoothGatt call(BluetoothGattWrapper wrapper) {
                        // connectDevice calls checkMainThread, which is why the chain switches to
                        // the main thread just before this step.
                        return connectDevice(wrapper.getDevice());
                    }
                })

                .observeOn(Schedulers.io())
                .delay(6, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<BluetoothGatt, BluetoothGatt>() {
                    @Override
                    public BluetoothGatt call(BluetoothGatt gatt) {
                        // Six seconds after the attempt, a device that has not reached
                        // connectedGatts has its attempt disconnected and closed; its wrapper
                        // stays in reconnectingGatts, so the next cycle tries again.
                        if (gatt != null && connectedGatts.get(gatt.getDevice().getAddress()) == null) {
                            closeConnection(gatt);
                        }
                        return gatt;
                    }
                })
                .observeOn(Schedulers.io())
                .delay(3, TimeUnit.SECONDS)
                .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Void> notifications) {
                        // Passing the completion notifications straight back resubscribes as soon
                        // as a cycle completes, so the loop never ends on its own.
                        return notifications.asObservable();
                    }
                })
                .subscribe(new Action1<BluetoothGatt>() {
                    @Override
                    public void call(BluetoothGatt gatt) {
                        // 最後連線狀態輸出
                        if (gatt != null) {
                            // Runs on the io scheduler after the final 3 s delay, once per
                            // attempted device, and only logs the outcome.
                            System.out.println(">>>>嘗試連線完:" + gatt.getDevice().getAddress());
                        } else {
                            System.out.println(">>>>嘗試連線完: NULL Obj");
                        }
                    }
                });
    }

    /**
     * Builds the callback matching the API level chosen by useScanCallback; both paths post event
     * 1002 with a DeviceScanResult on the main thread for each matching advertisement.
     */
    public void initScanner() {
        if (useScanCallback) {
            // Wear Status : 邏輯上分成掃描跟處理兩個動作
            leScanner = bluetoothAdapter.getBluetoothLeScanner();

            // Low-latency mode scans most aggressively, so devices are found quickly during the
            // limited scan window.
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // Modern-API callback; each result is handed to the main looper before filtering and
            // posting.
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // nrf UTurn : 彈跳執行緒緩衝區避免Exception
                    // Rx framework 是否有相似class...?
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Drops devices whose name lacks "Temp Pal"; a device with no name
                                // throws here, the catch swallows it, and that result is dropped
                                // too.
                                if (result.getDevice().getName().contains("Temp Pal") == false) {
                                    return;
                                }
                            } catch (Exception ex) {
                                return;
                            }
                            RxEventBus.INSTANCE.post(new TimestampedData(1002L, new DeviceScanResult(result.getDevice(), result.getRssi())));

                        }
                    });
                }

                // No report delay is set in scanSettings, so results come through onScanResult;
                // this override only calls super.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Only logs; the scanning flag stays true until the scan timer or stopScan
                    // clears it.
                    Log.e("ContentValues", ">>> MyBluetoothManager errorCode" + errorCode);
                }
            };
        } else {
            // Pre-Lollipop callback; it filters on the scanning thread first and only posts
            // matching devices to the main looper.
            legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device,
                                     final int rssi,
                                     final byte[] scanRecord) {
                    // 僅處理名稱含 "Temp Pal" 的裝置
                    try {
                        // Same name filter as the modern path, including dropping devices with no
                        // name through the caught exception.
                        if (device.getName().contains("Temp Pal") == false) {
                            return;
                        }
                    } catch (Exception ex) {
                        return;
                    }
                    // nrf UTurn : 彈跳執行緒緩衝區避免Exception
                    // Rx framework 是否有相似class...?
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            RxEventBus.INSTANCE.post(new TimestampedData(1002L, new DeviceScanResult(device, rssi)));
                        }
                    });
                }
            };
        }
    }

    /**
     * Inner class pairing a found device with its signal strength, carried as the payload of event
     * 1002 so listeners get both values together.
     */
    public class DeviceScanResult {
        private BluetoothDevice device;
        private int rssi;

        DeviceScanResult(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public int getRssi() {
            return rssi;
        }
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        // Asks the adapter to turn Bluetooth on; the result is ignored here, so callers should
        // check isBluetoothEnabled afterwards.
        bluetoothAdapter.enable();
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanTimeout(int seconds) {
        scanTimeoutSeconds = seconds;
    }

    /**
     * Starts a timed scan with whichever API this platform supports; it does not check whether a
     * scan is already running, so a second call starts another scan and replaces scanSubscription.
     */
    public void startScan() {
        if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            Toast.makeText(context, R.string.TOAST_BLUETOOTH_NOT_SUPPORTED, Toast.LENGTH_LONG).show();
            return;
        }
        // Set before starting so isScanning is true while results come in; the scan timer or
        // stopScan clears it.
        scanning = true;
        if (useScanCallback) {
            setModernScanning(true);
        } else {
            setLegacyScanning(true);
        }
    }

    public void stopScan() {
        scanning = false;
        // With Bluetooth off, only the timer is cancelled and the scanner calls are skipped.
        if (isBluetoothEnabled() == false) {
            if (scanSubscription != null) {
                scanSubscription.unsubscribe();
            }
            return;
        }
        if (useScanCallback) {
            setModernScanning(false);
        } else {
            setLegacyScanning(false);
        }
    }

    /**
     * Opens a direct connection (autoConnect false); all results arrive in gattCallback, and
     * retries after a drop come from the constructor's reconnect loop, not from the platform.
     */
    public BluetoothGatt connectDevice(BluetoothDevice device) {
        checkMainThread();
        return device.connectGatt(context, false, gattCallback);
    }

    /**
     * Marks the wrapper as disconnected by the user so the STATE_DISCONNECTED handler does not
     * move it to reconnectingGatts, and clears its offline-data flag before disconnecting. The
     * address must be a key of connectedGatts.
     */
    public void disconnectWrapper(String address) {
        checkMainThread();
        BluetoothGattWrapper w = connectedGatts.get(address);
        w.setUserClickDisconnect(true);  //是使用者明確斷開連線
        w.setIsWriteSuccess(true);
        w.setHaveOfflineData(false);
        w.disconnect();
    }

    public void closeConnection(BluetoothGatt gatt) {
        checkMainThread();
        // Disconnect comes before close so the link is dropped before the client handle is
        // released.
        gatt.disconnect();
        gatt.close();
    }

    /**
     * A reconnecting device is removed from the retry map before its GATT is closed, so the
     * reconnect loop's next snapshot no longer includes it. A connected device goes through
     * disconnectWrapper, whose user-disconnect flag keeps it from being re-queued.
     */
    public void removeDevice(String loginName) {
        checkMainThread();
        BluetoothGattWrapper rw = reconnectingGatts.get(loginName);
        if (rw != null) {
            this.reconnectingGatts.remove(loginName);
            BluetoothGatt targetGatt = rw.getGatt();
            closeConnection(targetGatt);

        } else {
            BluetoothGattWrapper w = this.connectedGatts.get(loginName);
            if (w != null) {
                disconnectWrapper(loginName);

            }

        }
    }

    public enum ConnectionState {
        CONNECTED,
        RECONNECTING,
        NOT_CONNECTED
    }

    /**
     * Compares against each wrapper's user login name rather than the map keys; connected wrappers
     * are checked first, so a name found in both maps reports CONNECTED.
     */
    public ConnectionState getConnectionState(String loginName) {
        for (Map.Entry<String, BluetoothGattWrapper> entry : connectedGatts.entrySet()) {
            if (loginName.equals(entry.getValue().getUserLoginName())) {
                return ConnectionState.CONNECTED;
            }
        }
        for (Map.Entry<String, BluetoothGattWrapper> entry : reconnectingGatts.entrySet()) {
            if (loginName.equals(entry.getValue().getUserLoginName())) {
                return ConnectionState.RECONNECTING;
            }
        }
        return ConnectionState.NOT_CONNECTED;

    }

    /**
     * Returns the first connected wrapper, in insertion order, whose user login name matches, or
     * null.
     */
    public BluetoothGattWrapper findConnectedWrapper(String loginName) {
        for (Map.Entry<String, BluetoothGattWrapper> entry : connectedGatts.entrySet()) {
            if (loginName.equals(entry.getValue().getUserLoginName())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public BluetoothGattWrapper findReconnectingWrapper(String loginName) {
        for (Map.Entry<String, BluetoothGattWrapper> entry : reconnectingGatts.entrySet()) {
            if (loginName.equals(entry.getValue().getUserLoginName())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Same precedence as getConnectionState: a connected match wins over a reconnecting one.
     */
    public BluetoothGattWrapper findAnyWrapper(String loginName) {
        for (Map.Entry<String, BluetoothGattWrapper> entry : connectedGatts.entrySet()) {
            if (loginName.equals(entry.getValue().getUserLoginName())) {
                return entry.getValue();
            }
        }
        for (Map.Entry<String, BluetoothGattWrapper> entry : reconnectingGatts.entrySet()) {
            if (loginName.equals(entry.getValue().getUserLoginName())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * True only for wrappers in connectedGatts; reconnecting ones count as not connected.
     */
    public boolean isConnected(String loginName) {
        for (Map.Entry<String, BluetoothGattWrapper> entry : connectedGatts.entrySet()) {
            if (loginName.equals(entry.getValue().getUserLoginName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With null, closes every connected wrapper's GATT and skips wrappers that have none;
     * otherwise closes just the given handle.
     */
    private void closeGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            for (BluetoothGattWrapper w : connectedGatts.values()) {
                BluetoothGatt targetGatt = w.getGatt();
                if (targetGatt == null) {
                    continue;
                }
                targetGatt.close();
            }
        } else {
            System.out.println(">>>>>>close gatt");
            gatt.close();
        }
    }

    /**
     * The connection maps are plain HashMap and LinkedHashMap, so changes to them are kept on the
     * main thread; this throws IllegalStateException when called from any other thread.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("此程式碼只能跑在Main Thread");
        }
    }

    /**
     * Shared by every connection made through connectDevice, so each callback tells devices apart
     * by gatt.getDevice().getAddress().
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // this function is called when BLE server's connection state changed!! e.g., connected or disconnected!

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            // Logged on the binder thread; any state other than connected is logged as
            // disconnected here, but below only CONNECTED and DISCONNECTED are handled.
            Log.w("ContentValues", (newState == BluetoothProfile.STATE_CONNECTED) ? ">onConnectionStateChange connected" : ">onConnectionStateChange disconnected");

            // handle the state change on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    System.out.println(">>>>>onConnectionStateChange: " + newState);

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        BluetoothGattWrapper w;

                        // A wrapper waiting in reconnectingGatts is reused, so the user, session
                        // start time and settings survive the reconnect; otherwise a fresh wrapper
                        // starts a new session now.
                        if (reconnectingGatts.get(gatt.getDevice().getAddress()) == null) {
                            // 首次連線
                            w = new BluetoothGattWrapper(gatt);
                            w.setSessionStartTime(new Date());

                        } else {
                            // 重新連線時沿用原付User ID
                            w = reconnectingGatts.get(gatt.getDevice().getAddress()); // 取回原本deviceID

                            if (w == null) {
                                gatt.close();
                                return;
                            }
                            // 重新連線
                            w.setUserClickDisconnect(false);   //不是使用者明確斷開連線
                            // The old BluetoothGatt was closed when the link dropped, so the
                            // wrapper has to hold the new handle before reconnectProcess uses it.
                            w.setGatt(gatt); // 更新新的gatt

                            w.reconnectProcess(); // 重新執行掃描/啟動流程
                        }
                        // Moving the wrapper into connectedGatts before service discovery matters:
                        // handleDiscoveredCharacteristic and the value handlers look it up there
                        // by address.
                        connectedGatts.put(w.getMacAddress(), w);
                        reconnectingGatts.remove(w.getMacAddress());

                        // 傳遞事件通知外部
                        RxEventBus.INSTANCE.post(new TimestampedData(1000L, w));

                        // Blocks the main thread for 900 ms between the connect event and service
                        // discovery.
                        try {
                            Thread.sleep(900);
                        } catch (InterruptedException e) {
                            System.out.println(">>>>>>sleep");
                            e.printStackTrace();
                        }

                        // Results arrive in onServicesDiscovered, which queues the initial reads.
                        gatt.discoverServices();


                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                        // 關閉gatt資源
                        closeGatt(gatt);

                        // An unknown address, such as a reconnect attempt that never connected,
                        // has nothing to clean up beyond the close above.
                        BluetoothGattWrapper w = connectedGatts.get(gatt.getDevice().getAddress());
                        if (w == null) {
                            return;
                        }

                        //bluetooth off
                        if(bluetoothAdapter.isEnabled()==false){
                            // When Bluetooth itself is off, the wrapper is treated as a user
                            // disconnect, so the check below does not move it into
                            // reconnectingGatts.
                            w.setUserClickDisconnect(true);  //是使用者明確斷開連線
                            w.setIsWriteSuccess(true);
                            w.setHaveOfflineData(false);
                            w.close();
                        }

                        // Removed before the re-queue check so a wrapper never sits in both maps
                        // through this path.
                        connectedGatts.remove(w.getMacAddress());

                        // 避免背景持續重連，僅使用者故意排除者不加入...
                        if (!w.isUserClickDisconnect() && !w.getEnableOfflineStorage()) {   //if bluetooth off this function won't run
                            // Only drops that were not user-initiated and whose device is not
                            // storing data offline are retried by the reconnect loop.
                            reconnectingGatts.put(w.getMacAddress(), w);
                        }

                        // Event 1001 is posted for every known wrapper that disconnects, whether
                        // or not it was queued for reconnection.
                        RxEventBus.INSTANCE.post(new TimestampedData(1001L, w));


                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // A failed discovery only logs; no reads are queued and event 1003 is not posted.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w("ContentValues", ">onServicesDiscovered received: " + status);
                return;
            }

            // Runs on the main thread because handleDiscoveredCharacteristic reads connectedGatts
            // and queueCharacteristicRead may start the first read.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 探索所有GATT Service及內涵的Characteristic...
                    for (BluetoothGattService service : gatt.getServices()) {
                        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                            handleDiscoveredCharacteristic(gatt, service, c);
                        }
                    }
                    // Posted after every characteristic has been handed over, so listeners see the
                    // wrapper with its characteristics registered; the queued reads may still be
                    // pending.
                    RxEventBus.INSTANCE.post(new TimestampedData(1003L, gatt));
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // The read that just finished is at the head of the queue, so it is removed along with
            // its gatt mapping before the next operation is chosen.
            if (pendingCharacteristicReads.size() > 0) {
                readGatts.remove(pendingCharacteristicReads.remove());
            }
            // A failed read is only logged; the chain below still moves on to the next queued
            // operation.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("ContentValues", ">onCharacteristicRead error: " + status);
            } else {
                // Values are handled on the main thread; the characteristic object is passed
                // along, so its value is read there when the Runnable runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handleCharacteristicValue(gatt.getDevice().getAddress(), characteristic);
                    }
                });
            }

            // Picks the next operation with descriptor writes first, then characteristic writes,
            // then reads, peeking with element so the item stays queued until its own callback
            // removes it.
            if (pendingDescriptorWrites.size() > 0) {
                BluetoothGattDescriptor descriptor = pendingDescriptorWrites.element();
                gatt.writeDescriptor(descriptor);
            } else if (pendingCharacteristicWrites.size() > 0) {
                BluetoothGattCharacteristic write = pendingCharacteristicWrites.element();
                gatt.writeCharacteristic(write);
            } else if (pendingCharacteristicReads.size() > 0) {
                BluetoothGattCharacteristic read = pendingCharacteristicReads.element();
                // Uses readGatts to issue the read on the connection that queued it, which may be
                // a different device from the one that just answered.
                readGatts.get(read).readCharacteristic(read);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The finished write is dropped from the queue even when it failed.
            if (pendingCharacteristicWrites.size() > 0) {
                pendingCharacteristicWrites.remove();
            }
            // On failure this returns without starting the next queued operation.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("ContentValues", ">onCharacteristicWrite error: " + status);
                return;
            }

            if (pendingDescriptorWrites.size() > 0) {
                BluetoothGattDescriptor descriptor = pendingDescriptorWrites.element();
                gatt.writeDescriptor(descriptor);
            } else if (pendingCharacteristicWrites.size() > 0) {
                BluetoothGattCharacteristic write = pendingCharacteristicWrites.element();
                gatt.writeCharacteristic(write);
            } else if (pendingCharacteristicReads.size() > 0) {
                BluetoothGattCharacteristic read = pendingCharacteristicReads.element();
                readGatts.get(read).readCharacteristic(read);
            }


        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write returns before removing it from the queue and without
            // starting any later operation.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("ContentValues", "Callback: Error writing GATT Descriptor: " + status);
                return;
            }

            // Looked up off the main thread, straight from the callback.
            final BluetoothGattWrapper w = connectedGatts.get(gatt.getDevice().getAddress());
            if (w == null) {
                System.out.println(">>>>錯誤：找不到BluetoothGattWrapper!");
                return;
            }

            // Marks the wrapper as having completed a descriptor write.
            w.setIsWriteSuccess(true);

            // handle next pending descriptor (if there is) or characteristic in the queue
            if (!pendingDescriptorWrites.isEmpty()) {
                // Removes the descriptor that just finished before peeking at the next one, the
                // same head-of-queue rule as the read path.
                pendingDescriptorWrites.remove();
            }

            if (pendingDescriptorWrites.size() > 0) {
                BluetoothGattDescriptor write = pendingDescriptorWrites.element();
                gatt.writeDescriptor(write);
            } else if (pendingCharacteristicWrites.size() > 0) {
                BluetoothGattCharacteristic write = pendingCharacteristicWrites.element();
                gatt.writeCharacteristic(write);
            } else if (pendingCharacteristicReads.size() > 0) {
                BluetoothGattCharacteristic read = pendingCharacteristicReads.element();
                readGatts.get(read).readCharacteristic(read);

            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            // nrf UTurn : 彈跳執行緒緩衝區避免Exception
            // Rx framework 是否有相似class...?
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                // Notifications are routed through handleCharacteristicValue on the main thread,
                // the same path used for read results.
                @Override
                public void run() {
                    // Wear Status : Callback 後取出結果再轉發到主執行緒事件通知
                    handleCharacteristicValue(gatt.getDevice().getAddress(), characteristic);
                }
            });

        }
    };

    /**
     * Registers every characteristic on the connected wrapper so it can later be reached by UUID
     * (syncOfflineData writes c095 this way), then queues reads for the ones listed below. Must
     * run on the main thread with the wrapper already in connectedGatts.
     */
    private void handleDiscoveredCharacteristic(final BluetoothGatt gatt, BluetoothGattService discoveredService, BluetoothGattCharacteristic discoveredChar) {

        String serviceUuid = discoveredService.getUuid().toString();
        String charUuid = discoveredChar.getUuid().toString();

        connectedGatts.get(gatt.getDevice().getAddress()).addCharac(charUuid, discoveredChar);

        // Characteristics of other services are registered but never read.
        if (serviceUuid.equals("0000c050-0000-1000-8000-00805f9b34fb")) {
            switch (charUuid) {
                // c05a is registered but not read; its values arrive through
                // onCharacteristicChanged as live samples.
                case "0000c05a-0000-1000-8000-00805f9b34fb":
                    break;
                // c053 and c057 are calibration blocks, and c058 below is the third; all three
                // must be read before old-format samples can be decoded.
                case "0000c053-0000-1000-8000-00805f9b34fb":
                case "0000c057-0000-1000-8000-00805f9b34fb":
                    queueCharacteristicRead(gatt, discoveredChar);
                    break;
                case "0000c058-0000-1000-8000-00805f9b34fb":
                    queueCharacteristicRead(gatt, discoveredChar);
                    break;
                case "0000c059-0000-1000-8000-00805f9b34fb":
                    queueCharacteristicRead(gatt, discoveredChar);
                    break;
                case "0000c05b-0000-1000-8000-00805f9b34fb":
                    queueCharacteristicRead(gatt, discoveredChar);
                    break;
            }
        } else if (serviceUuid.equals("0000180a-0000-1000-8000-00805f9b34fb")) {
            // request reading device information
            switch (charUuid) {
                // Standard Device Information characteristics: 2a25 is the serial number and 2a26
                // the firmware revision, which decides the sample format and offline support.
                case "00002a25-0000-1000-8000-00805f9b34fb":
                    queueCharacteristicRead(gatt, discoveredChar);
                    break;
                case "00002a26-0000-1000-8000-00805f9b34fb":
                    queueCharacteristicRead(gatt, discoveredChar);
                    break;
            }
        } else if (serviceUuid.equals("0000c090-0000-1000-8000-00805f9b34fb")) {
            // request reading BBT date/time and offline storage status
            switch (charUuid) {
                // c092 and c093 feed the BBT date and time used as the base time for offline
                // samples, and c096 reports whether stored data is waiting.
                case "0000c092-0000-1000-8000-00805f9b34fb":
                    queueCharacteristicRead(gatt, discoveredChar);
                    break;
                case "0000c093-0000-1000-8000-00805f9b34fb":
                    queueCharacteristicRead(gatt, discoveredChar);
                    break;
                case "0000c096-0000-1000-8000-00805f9b34fb":
                    queueCharacteristicRead(gatt, discoveredChar);
                    break;
            }
        }
    }

    /**
     * Dispatches one characteristic value by UUID. Every caller passes the device address as
     * loginName, so every map here is keyed by address; the device must still be in
     * connectedGatts.
     */
    private void handleCharacteristicValue(String loginName, BluetoothGattCharacteristic characteristic) {

        String charUuid = characteristic.getUuid().toString();
        byte[] data = characteristic.getValue();

        // c05a carries a live sample. Before decoding, it advances the connection state machine,
        // or during an offline download requests the next block of stored data.
        if (charUuid.equals("0000c05a-0000-1000-8000-00805f9b34fb")) {
            if (connectedGatts.get(loginName).getHaveOfflineStorageData() == false) {
                // notifyCount rises by one per stored-and-counted sample at the end of this
                // branch. When it reads 7, the state becomes INIT_END; when it reads 8, the state
                // becomes START, the scenario mode is applied and event 3001 is posted.
                if (connectedGatts.get(loginName).getNotifyCount() == 7) {
                    connectedGatts.get(loginName).setState(BluetoothGattWrapper.CONNECTION_STATE.INIT_END);

                } else if (connectedGatts.get(loginName).getNotifyCount() == 8) {

                    connectedGatts.get(loginName).setState(BluetoothGattWrapper.CONNECTION_STATE.START);
                    connectedGatts.get(loginName).applyScenarioMode();
                    RxEventBus.INSTANCE.post(new TimestampedData(3001L, this));
                }
            } else {
                //check size
                switch (offlineDataBlocks.get(loginName).size()) {
                    // During a download, each c094 packet adds 10 samples. When the count reaches
                    // a multiple of 10, the next block is requested: 10 sends CODE_NEG62, 20 sends
                    // CODE_NEG61, and so on down to CODE_NEG40 at 230. Any count that is not
                    // listed requests nothing.
                    case 10:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG62);
                        break;
                    case 20:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG61);
                        break;
                    case 30:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG60);
                        break;
                    case 40:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG59);
                        break;
                    case 50:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG58);
                        break;
                    case 60:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG57);
                        break;
                    case 70:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG56);
                        break;
                    case 80:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG55);
                        break;
                    case 90:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG54);
                        break;
                    case 100:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG53);
                        break;
                    case 110:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG52);
                        break;
                    case 120:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG51);
                        break;
                    case 130:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG50);
                        break;
                    case 140:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG49);
                        break;
                    case 150:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG48);
                        break;
                    case 160:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG47);
                        break;
                    case 170:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG46);
                        break;
                    case 180:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG45);
                        break;
                    case 190:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG44);
                        break;
                    case 200:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG43);
                        break;
                    case 210:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG42);
                        break;
                    case 220:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG41);
                        break;
                    case 230:
                        connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG40);
                        break;
                    // At 240 samples (24 packets of 10) the download is complete: the wrapper goes
                    // back to START and syncOfflineData stores the samples. The missing break only
                    // falls into default, which does nothing.
                    case 240:
                        connectedGatts.get(loginName).setState(BluetoothGattWrapper.CONNECTION_STATE.START);
                        connectedGatts.get(loginName).applyScenarioMode();
                        syncOfflineData(loginName);  // after all data transfer complete.
                    default:
                        break;
                }
            }

            // The zeros mean "no reading"; a corrected temperature of exactly 0 ends handling
            // before anything is saved or counted.
            double correctedTemp = 0;
            double voltage = 0;

            // A device with no firmware entry yet is decoded in the old format, because
            // Boolean.TRUE.equals treats a missing value as false.
            if (Boolean.TRUE.equals(useNewTempFormat.get(loginName))) {
                if (data == null || data.length < 4) {
                    return;
                }
                // from 0.xxV to xxx
                int sensor = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
                // from 0.00C to xxxx
                int temp = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);

                // The new format holds two big-endian 16-bit values. For example, bytes 0x0C 0x1C
                // 0x0E 0x42 give sensor 3100, so 3.1 V, and temp 3650, so 36.50 °C.
                voltage = (double) sensor / 1000;
                correctedTemp = (double) temp / 100;

                // A temperature of zero is skipped without saving or incrementing notifyCount.
                if (correctedTemp == 0) {
                    return;
                }
            } else {
                // Old-format decoding uses this device's calibration blocks. Before the c053, c058
                // and c057 reads arrive, they are null.
                correctedTemp = decoder.decodeCorrectedTemperature(data, calibrationBlockA.get(loginName), calibrationBlockB.get(loginName), calibrationBlockC.get(loginName), false);
                // Sensor Voltage Value
                voltage = decoder.decodeSensorValue(data);
                if (correctedTemp == 0) {
                    return;
                }
            }

            // The wrapper keeps only the latest values; they are overwritten by each valid sample.
            connectedGatts.get(loginName).setLatestTempInCentigrade(correctedTemp); //for real time sampling display
            connectedGatts.get(loginName).setVoltage(voltage); //for real time sampling and saving record

            // notify listener (e.g., to update record activity)
            RxEventBus.INSTANCE.post(new TimestampedData(1006L, connectedGatts.get(loginName)));
            //Sync bluetooth state to wear
            RxEventBus.INSTANCE.post(new TimestampedData(1004L, connectedGatts.get(loginName)));
            //Save temperature record
            RealmTemperatureData d = saveTemperatureRecord(loginName, correctedTemp, voltage);
            // saveTemperatureRecord returns null when saving is off or the user is unknown, and
            // then event 1005 is skipped; events 1006 and 1004 are posted either way.
            if (d != null) {
                RxEventBus.INSTANCE.post(new TimestampedData(1005L, d));
            }
            // Counted only after a valid sample, so the 7 and 8 thresholds above refer to decoded,
            // non-zero samples.
            connectedGatts.get(loginName).incNotifyCount();
        } else if (charUuid.equals("0000c053-0000-1000-8000-00805f9b34fb")) {
            // Each calibration block is stored as the raw byte array, replacing any earlier value
            // for this device.
            calibrationBlockA.put(loginName, data);
        } else if (charUuid.equals("0000c058-0000-1000-8000-00805f9b34fb")) {
            calibrationBlockB.put(loginName, data);
        } else if (charUuid.equals("0000c057-0000-1000-8000-00805f9b34fb")) {
            calibrationBlockC.put(loginName, data);
        } else if (charUuid.equals("0000c05b-0000-1000-8000-00805f9b34fb")) {
        } else if (charUuid.equals("0000c059-0000-1000-8000-00805f9b34fb")) {
            // c059 holds the device name, handed over as raw bytes.
            connectedGatts.get(loginName).setDeviceName(data);
        } else if (charUuid.equals("00002a25-0000-1000-8000-00805f9b34fb")) {
            System.out.println(">>>>> Serial Number : " + TemperatureConverter.bytesToString(data) + " >>>>>");
            // The serial number is decoded to text once for the log and again for the wrapper.
            connectedGatts.get(loginName).setSerialNumber(TemperatureConverter.bytesToString(data));
        } else if (charUuid.equals("00002a26-0000-1000-8000-00805f9b34fb")) {
            System.out.println(">>>>> Firmware Revision : " + TemperatureConverter.bytesToString(data) + " >>>>>");
            connectedGatts.get(loginName).setFirmwareRevision(TemperatureConverter.bytesToString(data));
            // This decides the live sample format for this device. Major version 3 or later, with
            // a V or C prefix, selects the 4-byte layout.
            useNewTempFormat.put(loginName, isAtLeastVersion3(TemperatureConverter.bytesToString(data)));
            // Offline support is derived from the same revision string; see
            // supportsOfflineStorage.
            connectedGatts.get(loginName).setSupportOfflineStorage(supportsOfflineStorage(TemperatureConverter.bytesToString(data)));
        } else if (charUuid.equals("0000c096-0000-1000-8000-00805f9b34fb")) {
            // Needs at least one byte; an empty or missing value changes nothing.
            if (data == null || data.length < 1) {
                return;
            }
            // A first byte of -96 starts a download: an empty sample list is created for this
            // device, the wrapper is flagged as having offline data, and the first block is
            // requested with CODE_NEG63. Offline storage is then enabled only when the first byte
            // is -80, so after -96 it is set to false.
            if (data[0] == -96) {
                System.out.println(">>>>> Have Offline Data need to be downloaded >>>>>");
                RxEventBus.INSTANCE.post(new TimestampedData(5002L, connectedGatts.get(loginName)));
                //send control command
                offlineDataBlocks.put(loginName, new ArrayList<byte[]>());
                connectedGatts.get(loginName).setHaveOfflineData(true);
                connectedGatts.get(loginName).readOfflineData(CommandCodes.CODE_NEG63);
            }
            // Support Storage in First Time
            connectedGatts.get(loginName).setEnableOfflineStorage((data[0] == -80) ? true : false);
        } else if (charUuid.equals("0000c092-0000-1000-8000-00805f9b34fb")) {
            // c092 gives the BBT set date and c093 below gives the time; syncOfflineData joins
            // them into the base timestamp.
            connectedGatts.get(loginName).setBbtSetDate(TemperatureConverter.parseBbt(data, false));
        } else if (charUuid.equals("0000c093-0000-1000-8000-00805f9b34fb")) {
            connectedGatts.get(loginName).setBbtDataTime(TemperatureConverter.parseBbt(data, true));
        } else if (charUuid.equals("0000c094-0000-1000-8000-00805f9b34fb")) {
            //Store Raw Data
            if (data == null || data.length < 20 || offlineDataBlocks.get(loginName) == null) {
                // Packets shorter than 20 bytes, and any that arrive when no download was started
                // with c096, are ignored.
                return;
            }

            // Splits a 20-byte packet into ten 2-byte samples. Each goes into bytes 2 and 3 of a
            // zeroed 4-byte array, so packet bytes 4 and 5 become sample 2 as 00 00 b4 b5, the
            // shape decodeRawTemperature receives.
            for (int i = 0; i < 10; i++) {
                byte[] d = new byte[]{0x00, 0x00, 0x00, 0x00};
                System.arraycopy(data, (i * 2), d, 2, 2);
                offlineDataBlocks.get(loginName).add(d);
            }
        }
    }


    /**
     * Builds one record from the live sample and the user's alert thresholds; returns null when
     * the wrapper says saving is not available now or the user's login name has no local user.
     */
    private RealmTemperatureData saveTemperatureRecord(String loginName, double tempInC, double voltage) {
        // save temperature record
        BluetoothGattWrapper w = connectedGatts.get(loginName);
        if (!w.isSaveAvailable()) {
            return null;
        }

        RealmKiiUser user = RealmDataStore.INSTANCE.getUserByLoginName(w.getUserLoginName());
        if (user == null) {
            return null; // shouldn't happened
        }

        RealmTemperatureData data = new RealmTemperatureData();
        // A random UUID per record keeps ids distinct across devices and sessions.
        data.setId(UUID.randomUUID().toString());
        data.setSessionStartTime(w.getSessionStartTime());

        // Live records are stamped when they are handled on the phone, not with a time from the
        // device.
        data.setRecordTime(new Date());

        data.setTempInCentigrade(tempInC);
        data.setVoltage(voltage);

        // Alert thresholds are copied into each record as they stand at save time, so later
        // changes to the user's settings do not alter stored records.
        data.setHighTempInCentigrade(user.getHighTempInCentigrade());
        data.setHighTempAlertEnable(user.isHighTempAlertEnable());
        data.setLowTempInCentigrade(user.getLowTempInCentigrade());
        data.setLowTempAlertEnable(user.isLowTempAlertEnable());

        // Location is optional; without a last fix the coordinates are left unset.
        Location loc = LocationTracker.getLastLocation();
        if (loc != null) {
            data.setLocationLatitude(loc.getLatitude());
            data.setLocationLongitude(loc.getLongitude());
        }

        // The wrapper's scenario mode is stored as the record's interval.
        data.setInterval(w.getScenarioMode());

        data.setUserLoginName(user.getLoginName());
        data.setAddress(AddressResolver.INSTANCE.getLastAddress());
        // 根據使用者設定的頻率進行資料存取
        RealmDataStore.INSTANCE.saveTemperatureData(data);

        return data;
    }

    /**
     * Same record shape as saveTemperatureRecord, but with the caller's record time and a fixed
     * interval; it does not check isSaveAvailable.
     */
    private void saveOfflineRecord(RealmKiiUser user, Date sessionStartTime, Date recordTime, double tempInC, double voltage) {
        RealmTemperatureData data = new RealmTemperatureData();
        data.setId(UUID.randomUUID().toString());
        data.setSessionStartTime(sessionStartTime);
        data.setRecordTime(recordTime);
        data.setTempInCentigrade(tempInC);
        data.setVoltage(voltage);
        data.setHighTempInCentigrade(user.getHighTempInCentigrade());
        data.setHighTempAlertEnable(user.isHighTempAlertEnable());
        data.setLowTempInCentigrade(user.getLowTempInCentigrade());
        data.setLowTempAlertEnable(user.isLowTempAlertEnable());

        Location loc = LocationTracker.getLastLocation();

        if (loc != null) {
            data.setLocationLatitude(loc.getLatitude());
            data.setLocationLongitude(loc.getLongitude());
        }

        // "30sec" matches the 30-second spacing syncOfflineData uses for offline samples.
        data.setInterval("30sec");

        data.setUserLoginName(user.getLoginName());
        data.setAddress(AddressResolver.INSTANCE.getLastAddress());

        RealmDataStore.INSTANCE.saveTemperatureData(data);


    }

    // store the downloaded offline samples and clear the device storage
    private void syncOfflineData(String loginName) {

        // Runs once the 240th offline sample has arrived.
        BluetoothGattWrapper w = connectedGatts.get(loginName);

        RealmKiiUser user = RealmDataStore.INSTANCE.getUserByLoginName(w.getUserLoginName());

        // In Joda patterns, non-letter characters are literal text, so the leading "20" must
        // appear in the date text and yy reads the two digits after it.
        org.joda.time.DateTime dateTime = DateFormatCache.INSTANCE.getFormatter("20yy-MM-dd HH:mm:ss")
                .parseDateTime(w.getBbtSetDate() + " " + w.getBbtDataTime());

        // Each sample i is dated base + i*30 - 3600 seconds: sample 0 is one hour before the BBT
        // date/time and sample 239 is 3570 s after it. All samples share the wrapper's last
        // voltage. With no user found, nothing is saved.
        for (int i = 0; user != null && i < offlineDataBlocks.get(loginName).size(); i++) {
            // Offline blocks go through decodeRawTemperature with the same device's calibration
            // blocks.
            double correctedTemp = decoder.decodeRawTemperature(offlineDataBlocks.get(loginName).get(i), calibrationBlockA.get(loginName), calibrationBlockB.get(loginName), calibrationBlockC.get(loginName), false);
            // one sample every 30 seconds
            Date recordTime = dateTime.plusSeconds(i * 30 - 3600).toDate();
            //call function to call data store to store data to realm
            saveOfflineRecord(user, w.getSessionStartTime(), recordTime, correctedTemp, w.getVoltage());
        }

        // Both flags are cleared, so the download is not restarted and, after a later drop, the
        // device can go back into reconnectingGatts.
        w.setHaveOfflineData(false);
        w.setEnableOfflineStorage(false);
        //clear data
        if (user != null) {
            // The device's storage is cleared with CODE_NEG17 on c095 only when the samples were
            // actually saved for a user.
            w.writeCharacteristic("0000c095-0000-1000-8000-00805f9b34fb", CommandCodes.CODE_NEG17);
        }
        //Sync bluetooth state to wear
        RxEventBus.INSTANCE.post(new TimestampedData(3001L, this));
        //Notify update
        RxEventBus.INSTANCE.post(new TimestampedData(5003L, connectedGatts.get(loginName)));

    }

    // sequence of scan:
    // 1. setModernScanning(true)
    // 2. onLeScan(), onLeScan(), ....
    // 3. setModernScanning(false)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setModernScanning(boolean enable) {

        // Fails with a RuntimeException when Bluetooth was off at initScanner time, since no
        // scanner exists then.
        if (leScanner == null) {
            throw new RuntimeException(">>>>>bleScanner 沒有init成功");
        }

        // 取消掃描
        if (enable == false) {
            // Stopping only acts on a subscription from an earlier start. The isUnsubscribed check
            // keeps a repeated stop from calling stopScan again.
            if (scanSubscription != null && scanSubscription.isUnsubscribed() == false) {
                // Stopping only acts on a scan whose timer is still running; once the timer has
                // fired and ended the scan, a stop does nothing here.
                leScanner.stopScan(scanCallback);
                scanSubscription.unsubscribe();
            }
        } else {
            // The timer starts right after the scan, so each scan lasts at most scanTimeoutSeconds
            // unless stopScan ends it first.
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
            scanSubscription = Observable.timer(scanTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            // Runs on RxJava's default timer scheduler, not the main thread, and
                            // clears the flag that isScanning reports.
                            leScanner.stopScan(scanCallback);
                            scanning = false;
                        }
                    });
        }
    }

    /**
     * Same start, stop and timeout handling as setModernScanning, using the adapter's older
     * startLeScan and stopLeScan calls.
     */
    private void setLegacyScanning(boolean enable) {
        // 取消掃描
        if (enable == false) {
            if (scanSubscription != null && scanSubscription.isUnsubscribed() == false) {
                bluetoothAdapter.stopLeScan(legacyScanCallback);
                scanSubscription.unsubscribe();
            }
        } else {
            bluetoothAdapter.startLeScan(legacyScanCallback);
            scanSubscription = Observable.timer(scanTimeoutSeconds, TimeUnit.SECONDS)
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            bluetoothAdapter.stopLeScan(legacyScanCallback);
                            scanning = false;
                        }
                    });
        }
    }

    /*
     As soon as a characteristic read or write is performed, subsequent calls must wait for the callback that is signaled when the operation succeeds or fails. If multiple calls require a read/write operation, use a queue system to serialize the call. On the other hand, you do not need to queue calls to setCharacteristicNotification().
     */
    private void queueCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        // The mapping goes in before the enqueue, so a completion callback that reaches this item
        // always finds its connection.
        readGatts.put(c, gatt);
        pendingCharacteristicReads.add(c);
        // If there is only 1 item on the queue and no descriptors, then we can go ahead and initiate the read request
        if ((pendingCharacteristicReads.size() == 1) && (pendingDescriptorWrites.size() == 0)) {
            // Starts a read only when this is the sole queued read and no descriptor write is
            // pending; otherwise the completion callbacks issue it when its turn comes. For
            // example, three reads queued together start only the first, and onCharacteristicRead
            // issues the other two in order.
            gatt.readCharacteristic(pendingCharacteristicReads.element());
        }
    }

    // Check newTempFormat version (3 or later)
    private boolean isAtLeastVersion3(String revisionString) {
        // Takes the digits after a leading V or C up to the first dot: "V3.0" and "C4.1" give
        // true, "V2.9" gives false, and other prefixes give false.
        try {
            if (revisionString.startsWith("V")) {
                int majorVersion = Integer.parseInt(revisionString.substring(1).split("\\.")[0]);
                return (majorVersion >= 3);
            } else if (revisionString.startsWith("C")) {
                int majorVersion = Integer.parseInt(revisionString.substring(1).split("\\.")[0]);
                return (majorVersion >= 3);
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            // Unparsable text, such as a bare "V", makes the empty string fail to parse and counts
            // as not version 3.
            return false;
        }
    }

    // offline storage is supported from V1.15 and from V4
    private boolean supportsOfflineStorage(String revisionString) {
        // Only V revisions qualify; any C revision or other prefix returns false.
        if (revisionString.startsWith("V")) {
            try {
                String[] numbers = revisionString.substring(1).split("\\.");
                int majorVersion = Integer.parseInt(numbers[0]);
                // Major version 1 needs a minor of at least 15, so "V1.15" is true and "V1.9" or a
                // plain "V1" is false. Major 2 and 3 are false, and 4 or higher is true.
                if (majorVersion == 1) {
                    if (numbers.length < 2) {
                        return false;
                    }
                    int minorVersion = Integer.parseInt(numbers[1]);
                    return minorVersion >= 15;
                }
                return majorVersion >= 4;
            } catch (NumberFormatException e) {
                // A major or minor part that is not a number, or an empty part, counts as no
                // offline support.
                return false;
            }
        } else {
            return false;
        }
    }
}
