/*
 * Drives one BLE device through scanning, connection, setup, command writes and notification
 * parsing, mostly through the FastBle singleton. Scanning uses FastBle, the Lollipop scanner with
 * a service-UUID filter, or the legacy LeScanCallback, and every hit passes through
 * reportScanResult to the scan listeners. connect keeps the caller's ConnectCallback as
 * errorCallback and starts the connection on the main looper. On success the UUIDs are resolved at
 * once, then a worker thread requests the MTU, enables notifications and reports onConnected, in
 * that order. handleResponse reassembles notified packets into frames for the ResponseListeners,
 * and disconnect clears the callback and the pending worker tasks.
 */
package com.zentalia.ble.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.zentalia.ble.config.BleConfig;
import com.zentalia.ble.config.GattUuids;
import com.zentalia.ble.data.CommandEncoder;
import com.zentalia.ble.data.FirmwareFrame;
import com.zentalia.ble.data.ScanInfo;
import com.zentalia.ble.listener.ScanResultListener;
import com.zentalia.ble.listener.ServiceDiscoveryListener;
import com.zentalia.ble.observer.ConnectionObserver;
import com.zentalia.ble.util.ByteUtils;
import com.zentalia.ble.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

class BleServiceManager {
    private static final String TAG = "LPBLEServiceManager";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    /**
     * Default settings that setConfig may replace; the constructor's useFastBle check always sees
     * this default, because setConfig can only run after construction.
     */
    BleConfig config = new BleConfig.BleConfigBuilder().build();
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private Context context;
    private ScanStateListener scanStateListener;
    ScanResultListener scanResultListener;
    ServiceDiscoveryListener serviceListener;
    private BleDevice connectedDevice;

    private ErrorCallback errorCallback;
    private ScanInfo scanInfo;
    private Handler mainHandler;
    private Handler workHandler;
    private ConnectionObserver connectionObserver;

    /**
     * Frame being reassembled from notified packets; null when no multi-packet response is open.
     */
    private FirmwareFrame firmwareFrame;

    /**
     * Both stay empty until resolveUuids finds the service and the characteristic; enableNotify
     * and writeCommand return silently while either one is empty.
     */
    private String serviceUuid = "";
    private String characteristicUuid = "";
    /**
     * Usable payload per write, derived from the negotiated MTU in requestMtu; it is 20 until an
     * MTU change is reported.
     */
    private int mtuSize = 20;
    GattUuids gattUuids = new GattUuids.GattUuidsBuilder().build();
    /**
     * Guarded by synchronizing on the list itself in add, remove and snapshot.
     */
    private ArrayList<ResponseListener> responseListeners = new ArrayList<>();

    public BleServiceManager(Context context) {
        this.context = context;
        startHandlerThread();
        // The system adapter is fetched only in non-FastBle mode, where the platform scan APIs
        // need it.
        if(!config.useFastBle()) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        Logger.error(TAG, threadPrefix() + "FastBle API for BLE");
    }

    /**
     * The worker thread prepares its own Looper and runs it forever, so the delayed setup tasks
     * run off the main thread. workHandler is assigned inside that thread, so it may still be null
     * right after this method returns.
     */
    private void startHandlerThread() {
        mainHandler = new Handler(Looper.getMainLooper());
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                workHandler = new Handler(Looper.myLooper());
                Looper.loop();
            }
        });
        thr.start();
    }

    public void setConfig(BleConfig config) {
        if(config != null) {
            this.config = config;
        }
    }

    public void startScan(ScanStateListener listener) {
        scanStateListener = listener;
        beginScan();
    }

    public void stopScan() {
        endScan();
    }

    /**
     * 开始扫描
     */
    private void beginScan() {
        // The scanning flag turns repeated starts into no-ops until endScan or FastBle's
        // onScanFinished resets it.
        if (scanning) return;
        Logger.debug(TAG, threadPrefix() + "start BLE Scan");
        scanning = true;

        if(config.useFastBle()) {
            // An Integer.MAX_VALUE timeout makes the FastBle scan effectively unbounded, so it
            // runs until it is stopped.
            BleScanRuleConfig scanConfig = new BleScanRuleConfig.Builder()
                    .setScanTimeOut(Integer.MAX_VALUE)          // 扫描超时时间
                    .build();
            BleManager.getInstance().initScanRule(scanConfig);
            BleManager.getInstance().scan(createFastBleScanCallback());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The scanner is fetched on every start and any existing scanCallback is reused; the
            // filters pass only devices that advertise the configured service UUID.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanCallback == null) {
                scanCallback = createScanCallback();
            }
            Logger.debug(TAG, threadPrefix() + "BleScanConfig.SCAN_MODE " + config.getScanMode());
            if (leScanner != null) {
                leScanner.startScan(createScanFilters(), createScanSettings(), scanCallback);
            }
        } else {
            // Legacy path for API levels below Lollipop; it scans without any filter.
            if (leScanCallback == null) {
                leScanCallback = createLeScanCallback();
            }
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * 停止扫描
     */
    private void endScan() {
        // In FastBle mode listeners are not notified here; they hear onScanFinished only from the
        // FastBle callback.
        if (!scanning) return;
        Logger.debug(TAG, threadPrefix() + "stop BLE Scan");
        scanning = false;
        if(config.useFastBle()) {
            BleManager.getInstance().k();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(leScanner != null && scanCallback != null) {
                leScanner.stopScan(scanCallback);
                // Clearing the callback makes the next beginScan build a fresh one, and listeners
                // are told only when a platform scan was actually stopped.
                scanCallback = null;
                if(scanStateListener != null) {
                    scanStateListener.onScanFinished();
                }
                if(scanResultListener != null) {
                    scanResultListener.onScanFinished();
                }
            }
        } else {
            if(bluetoothAdapter != null && leScanCallback != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                leScanCallback = null;
                if(scanStateListener != null) {
                    scanStateListener.onScanFinished();
                }
                if(scanResultListener != null) {
                    scanResultListener.onScanFinished();
                }
            }
        }
    }

    /**
     * Builds a ScanInfo from the device, its address and the scan record. Devices for which
     * isValid is false are dropped without logging. Valid ones go to both the scan-state listener
     * and the scan-result listener, and the rssi is only logged.
     */
    private void reportScanResult(String apiName, BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
        byte[] records = ByteUtils.copyBytes(scanRecord);
        ScanInfo device = new ScanInfo.ScanInfoBuilder()
                .setDevice(btDevice)
                .setAddress(btDevice.getAddress())
                .setData(records).build();
        if (device.isValid()) {
            Logger.debug(TAG, threadPrefix() + apiName + "  " + "address: " + btDevice.getAddress() +
                    ", name: " + btDevice.getName() + ", rssi: " + rssi);
            if(scanStateListener != null) {
                scanStateListener.onDeviceFound(device);
            }
            if(scanResultListener != null) {
                scanResultListener.onDeviceFound(device);
            }
        }
    }

    private BleScanCallback createFastBleScanCallback() {
        return new BleScanCallback() {
            @Override
            public void onScanStarted(boolean b) {
                Logger.debug(TAG, threadPrefix() + "onScanStarted: " + b);
            }

            // Forwards the FastBle device's Android device, RSSI and raw scan record to
            // reportScanResult.
            @Override
            public void c(BleDevice btDevice) {
                reportScanResult("onScanning", btDevice.getDevice(), btDevice.getRssi(), btDevice.getScanRecord());
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Resets the flag so that beginScan can start again, then notifies both listeners.
                scanning = false;
                Logger.debug(TAG, threadPrefix() + "onScanFinished");
                if(scanStateListener != null) {
                    scanStateListener.onScanFinished();
                }
                if(scanResultListener != null) {
                    scanResultListener.onScanFinished();
                }
            }
        };
    }

    private BluetoothAdapter.LeScanCallback createLeScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
                reportScanResult("onLeScan", btDevice, rssi, scanRecord);
            }
        };
    }

    private ScanCallback createScanCallback() {
        return new ScanCallback() {
            // Each single result is reported; batch results and scan failures below are only
            // logged and reach no listener.
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                reportScanResult("onScanResult", result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Logger.debug(TAG, threadPrefix() + "onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Logger.error(TAG, threadPrefix() + "onScanFailed:" + errorCode);
            }
        };
    }

    /**
     * A single filter on the configured service UUID; UUID.fromString throws
     * IllegalArgumentException if that string is not a valid UUID.
     */
    private List<ScanFilter> createScanFilters() {//类似于构造一个白名单，只接收自己所关注的设备
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        scanFilters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(UUID.fromString(gattUuids.getServiceUuid()))).build());
        return scanFilters;
    }

    private ScanSettings createScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(config.getScanMode());
        return builder.build();
    }

    /**
     * True between beginScan and endScan, or until FastBle reports that its scan finished.
     */
    private boolean scanning = false;

    public void clearErrorCallback(){
        errorCallback = null;
    }


    public void setConnectionObserver(ConnectionObserver connectionObserver) {
        this.connectionObserver = connectionObserver;
    }

    /**
     * Builds log text only: the expected service UUID followed by the UUIDs actually found, e.g.
     * "<expected>    [<uuid1>  <uuid2>  ]". Returns null for a null gatt.
     */
    private String describeServices(BluetoothGatt gatt) {
        if(gatt == null) return null;
        List<BluetoothGattService> services = gatt.getServices();
        StringBuffer sb = new StringBuffer();
        sb.append(gattUuids.getServiceUuid() + "    [");
        if(services == null || services.size() <= 0) {
            sb.append("service is empty");
        } else {
            for(BluetoothGattService service: services) {
                sb.append(service.getUuid() + "  ");
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Same shape as describeServices, listing the characteristics of the found service.
     */
    private String describeCharacteristics(BluetoothGattService service) {
        if(service == null) return null;
        List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
        StringBuffer sb = new StringBuffer();
        sb.append(gattUuids.getCharacteristicUuid() + "    [");
        if(chars == null || chars.size() <= 0) {
            sb.append("characteristic is empty");
        } else {
            for(BluetoothGattCharacteristic characteristic: chars) {
                sb.append(characteristic.getUuid() + "  ");
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Runs right after the connection succeeds. Both UUIDs are reset first, so a failed lookup
     * leaves writes and notifications disabled instead of reusing values from an earlier device. A
     * missing service reports 4099 and a missing characteristic 4100 through errorCallback.
     * serviceListener fires as soon as the service is found, even if the characteristic then turns
     * out to be missing.
     */
    private void resolveUuids(BluetoothGatt gatt) {
        serviceUuid = "";
        characteristicUuid = "";
        BluetoothGattService service = gatt.getService(UUID.fromString(gattUuids.getServiceUuid()));
        if(service == null) {
            String str = describeServices(gatt);
            Logger.debug(TAG, threadPrefix() + str);
            Logger.debug(TAG, threadPrefix() + "service == null, return;");
            if(errorCallback != null) {
                errorCallback.onError(4099, "service == null");
            }
            return;
        }
        serviceUuid = gattUuids.getServiceUuid();
        if(serviceListener != null) {
            serviceListener.onServicesDiscovered();
        }

        BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(gattUuids.getCharacteristicUuid()));
        if(chara == null) {
            String str = describeCharacteristics(service);
            Logger.debug(TAG, threadPrefix() + str);
            Logger.debug(TAG, threadPrefix() + "characteristic == null, return;");
            if (errorCallback != null) {
                errorCallback.onError(4100, "characteristic == null");
            }
            return;
        }
        characteristicUuid = gattUuids.getCharacteristicUuid();
    }

    /**
     * Requests an MTU of 185. On success the payload size becomes the MTU minus the 3-byte ATT
     * header, floored at 20: a granted 185 gives 182, while a granted 22 gives 19 and is raised to
     * 20. A failure is only logged, and mtuSize keeps its previous value.
     */
    private void requestMtu(BleDevice convertDevice) {
        if(convertDevice == null) return;

        BleManager.getInstance().setMtu(convertDevice, 185, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Logger.debug(TAG, threadPrefix() + "onSetMTUFailure:" + exception.getDescription());

            }

            @Override
            public void onMtuChanged(int mtu) {
                Logger.debug(TAG, threadPrefix() + "onMtuChanged:" + mtu);
                mtuSize = mtu - 3;
                if(mtuSize <= 20) {
                    mtuSize = 20;
                }
                BleManager.getInstance().a(mtuSize);
            }

        });
    }

    /**
     * 处理返回数据
     */
    private void handleResponse(byte[] data) {
        // A packet whose bytes 0-1 read 0x4c50 and whose bytes 2-3 read 0x8000 opens a new frame;
        // any other packet is treated as a continuation of the open frame.
        int magic = ByteUtils.toInt(ByteUtils.slice(data, 0, 2));
        int responseFlag = ByteUtils.toInt(ByteUtils.slice(data, 2, 2));
        if (magic == 0x4c50 && responseFlag == 0x8000) {//data包的第一包
            // create a new firmware data frame 创建data包的第一包获取包的总长度，包的序号，包的状态
            if (data.length < 12) {
                Logger.debug(TAG, threadPrefix() + "response command format error! return.");
                return;
            }
            int type = ByteUtils.toInt(ByteUtils.slice(data, 4, 2));
            int count = ByteUtils.toInt(ByteUtils.slice(data, 6, 2));//包的序号
            int code = ByteUtils.toInt(ByteUtils.slice(data, 8, 2));//状态
            int length = ByteUtils.toInt(ByteUtils.slice(data, 10, 2));
            // Opening a new frame replaces any unfinished one, and the unfinished one's data is
            // discarded.
            firmwareFrame = new FirmwareFrame.FirmwareFrameBuilder(code, count, length).build();
            firmwareFrame.addData(ByteUtils.slice(data, 12, data.length - 12));
            // A frame that is complete after its first packet is dispatched at once; clearing it
            // means the next packet must open a new frame.
            if (firmwareFrame != null && firmwareFrame.getResult() != null) {
                dispatchResponse(firmwareFrame.getCode(), firmwareFrame.getResult());
                firmwareFrame = null;
            }
        } else {//除了第一包
            if (firmwareFrame == null) {//如果出错了，则data包对应的第一包没收到
                // A continuation with no open frame is dropped.
                Logger.debug(TAG, threadPrefix() + "Firmware BLE data format error! return.");
                return;
            }
            // Continuations are appended until getResult returns non-null; then the frame is
            // dispatched and cleared.
            firmwareFrame.addData(data);
            if (firmwareFrame != null && firmwareFrame.getResult() != null) {
                dispatchResponse(firmwareFrame.getCode(), firmwareFrame.getResult());
                firmwareFrame = null;
            }
        }

    }

    /**
     * Pads to four hex digits by formatting with spaces and swapping them for zeros, e.g. 31
     * becomes "0x  1f" and then "0x001f"; codes wider than four digits print in full.
     */
    private String formatCode(int code) {
        return String.format("0x%4x",code).replace(" ", "0");
    }

    /**
     * errorCallback is set only by connect, and always to a ConnectCallback, so this returns it
     * while a connection is registered and null after clearErrorCallback.
     */
    private ConnectCallback getConnectCallback() {
        if(errorCallback != null && (errorCallback instanceof ConnectCallback)) {
            return (ConnectCallback) errorCallback;
        }
        return null;
    }

    public void addResponseListener(ResponseListener listener){
        synchronized (responseListeners) {
            responseListeners.add(listener);
        }
    }
    public void removeResponseListener(ResponseListener listener){
        synchronized (responseListeners) {
            responseListeners.remove(listener);
        }
    }

    /**
     * Returns a copy taken under the lock, or null when the list is empty, so listeners can add or
     * remove themselves during dispatch without disturbing the iteration.
     */
    private Object[] snapshotResponseListeners() {
        synchronized (responseListeners) {
            return responseListeners.size() > 0 ? responseListeners.toArray() : null;
        }
    }

    /**
     * While no ConnectCallback is registered, for example before connect or after disconnect,
     * responses are logged and then dropped.
     */
    private void dispatchResponse(int responsedCode, String result) {
        Logger.debug(TAG, threadPrefix() + "onCharacteristicChanged responsedCode:" + formatCode(responsedCode) + "     result:" + result);
        if(getConnectCallback() == null) {
            return;
        }

        Object[] listeners = snapshotResponseListeners();
        if(listeners != null){
            for(int i = 0; i < listeners.length; ++i){
                ((ResponseListener)listeners[i]).onResponse(responsedCode, result);
            }
        }
    }

    /**
     * Subscribes to notifications on the resolved characteristic and passes every notified packet
     * to handleResponse. It does nothing without a device or before resolveUuids has succeeded;
     * notify failures are only logged.
     */
    private void enableNotify(BleDevice convertDevice) {
        if(convertDevice == null) return ;

        if(TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)){
            return ;
        }
        BleManager.getInstance().notify(
                convertDevice,
                serviceUuid,
                characteristicUuid,
                new BleNotifyCallback() {

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Logger.debug(TAG, threadPrefix() + "onCharacteristicChanged:" + Arrays.toString(data));
                        handleResponse(data);
                    }

                    @Override
                    public void onNotifySuccess() {
                        Logger.debug(TAG, threadPrefix() + "onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Logger.debug(TAG, threadPrefix() + "onNotifyFailure:" + exception.getDescription());

                    }
                });
    }

    /**
     * Encodes the command with CommandEncoder and writes it to the resolved characteristic. A null
     * device, unresolved UUIDs or a null encoding return without calling the callback at all. The
     * flags ask FastBle to split the data into packets 100 ms apart; each written packet reports
     * current and total through onWriteProgress, and a failure becomes onWriteFailed carrying the
     * exception's description.
     */
    private  void writeCommand(BleDevice convertDevice, int cmd, String command, WriteCallback callback) {
        if(convertDevice == null) return;
        if(TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)){
            return ;
        }

        byte[] commandBytes = CommandEncoder.encode(cmd, command);
        if(commandBytes == null) {
            Logger.error(TAG, threadPrefix() + "cmd error: " + cmd + "  " + command);
            return ;
        }
        Logger.debug(TAG,
                threadPrefix() + "write code: " + cmd + "  cmd:" + command + "  length: " + commandBytes.length + "  to bytes: " + Arrays.toString(commandBytes)
        );
        BleManager.getInstance().write(
                convertDevice,
                serviceUuid,
                characteristicUuid,
                commandBytes, true, false, 100, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total , byte[] justWrite) {
                        Logger.debug(TAG, threadPrefix() + "onWriteSuccess current:" + current + "  total:" + total + "  justWrite:" + new String(justWrite));

                        if (callback != null) {
                            callback.onWriteProgress(current, total, justWrite);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Logger.debug(TAG, threadPrefix() + "onWriteFailure: " + exception.getDescription());
                        if (callback != null) {
                            callback.onWriteFailed(new Exception(exception.getDescription()));
                        }

                    }
                });
    }


    public void sendCommand(int cmd, String command, WriteCallback callback) {
        // connectedDevice is null before connect and after disconnect, and in that case nothing is
        // written.
        writeCommand(connectedDevice, cmd, command, callback);
    }

    /**
     * The callback doubles as errorCallback, so lookup and resolution errors (4102, 4103, 4099 and
     * 4100) reach it through onError.
     */
    public void connect(ScanInfo scanInfo, ConnectCallback callback) {
        this.scanInfo = scanInfo;
        this.errorCallback = callback;
        connectDevice(scanInfo);
    }

    private void connectDevice(ScanInfo scanInfo) {
        // Errors here are reported synchronously on the caller's thread: 4102 when this FastBle
        // check yields null, and 4103 when no BleDevice is found for the scanned address.
        if (BleManager.getInstance().b() == null) {
            Logger.error(TAG, threadPrefix() + "FastBle has not been initialized, return.");
            if (errorCallback != null) {
                errorCallback.onError(4102, "FastBle has not been initialized, return.");
            }
            return;
        }
       final BleDevice convertDevice = BleManager.getInstance().a(scanInfo.getAddress());
        if(convertDevice == null) {
            Logger.error(TAG, threadPrefix() + "convertBleDevice is null, return.");
            if(errorCallback != null) {
                errorCallback.onError(4103, "convertBleDevice is null, return.");
            }
            return ;
        }

        // The connection itself starts on the main looper, after connect has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectGatt(convertDevice);
            }
        });
    }

    private void connectGatt(final BleDevice convertDevice) {
        // Recorded before connecting, so that onDisConnected can tell this attempt from older ones
        // and sendCommand targets it.
        connectedDevice = convertDevice;

        BleManager.getInstance().connect(convertDevice, new BleGattCallback() {
            // Counts failures across retries, because each retry passes this same callback
            // instance back in.
            AtomicInteger connectFailures = new AtomicInteger(0);

            @Override
            public void onConnectSuccess(BleDevice convertDevice, BluetoothGatt gatt, int status) {
                Logger.debug(TAG, threadPrefix() + "onConnectSuccess:" + status);
                // Resolved synchronously so that the UUIDs are ready before the delayed steps run.
                BleServiceManager.this.resolveUuids(gatt);

                // The three steps are staggered on the worker thread: MTU at 500 ms, notifications
                // at 1000 ms, onConnected at 1500 ms. cancelPendingTasks removes any step that has
                // not yet run, so a disconnect within 1.5 s suppresses onConnected.
                workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleServiceManager.this.requestMtu(convertDevice);
                    }
                }, 500);

                workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleServiceManager.this.enableNotify(convertDevice);
                    }
                },1000);

                workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the task runs, not when it is posted, so a callback cleared
                        // in between receives nothing.
                        if(getConnectCallback() != null) {
                            getConnectCallback().onConnected(gatt, status);
                        }
                    }
                },1500);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice convertDevice, BluetoothGatt gatt, int status) {
                Logger.error(TAG, threadPrefix() + "onDisConnected isActiveDisConnected:" + isActiveDisConnected + "  status:" + status);
                // A late report from a connection already disconnected or replaced by a newer
                // connect belongs to no caller and must not undo the current one.
                if (convertDevice != connectedDevice) {
                    return;
                }

                // The caller is told first. Then the pending setup steps are cancelled and the
                // callback is cleared, so later notifications are no longer dispatched.
                if (getConnectCallback() != null) {
                    getConnectCallback().onDisconnected(isActiveDisConnected, gatt, status);
                }

                BleServiceManager.this.cancelPendingTasks();
                BleServiceManager.this.clearErrorCallback();
            }

            @Override
            public void onStartConnect() {
                Logger.debug(TAG, threadPrefix() + "onStartConnect");
                if(getConnectCallback() != null) {
                    getConnectCallback().onStartConnect();
                }
            }

            /**
             * 失败回调，会自动重连
             * @param convertDevice
             * @param exception
             */
            @Override
            public void onConnectFail(BleDevice convertDevice, BleException exception) {
                Logger.error(TAG, threadPrefix() + "onConnectFail:" + exception.getDescription());
                // Failures 1 to 3 schedule a reconnect after 500 ms, and the fourth reports
                // onConnectFailed. The counter belongs to this callback instance, so a new connect
                // starts again from zero.
                int fail = connectFailures.addAndGet(1);
                if(fail <= 3) {
                    workHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.error(TAG, threadPrefix() + "onConnectFail recononect to remote device");
                            BleManager.getInstance().connect(convertDevice, self());
                        }
                    }, 500);
                } else {
                    Logger.error(TAG, threadPrefix() + "BLE connection failed");
                    if(getConnectCallback() != null) {
                        getConnectCallback().onConnectFailed(new Exception(exception.getDescription()));
                    }
                }
            }

            // 重连时复用同一个回调，保留失败计数
            private BleGattCallback self() {
                return this;
            }
        });
    }

    /**
     * Removes every pending runnable on the worker, which covers the delayed MTU, notify,
     * onConnected and reconnect tasks; the null check covers a worker that has not yet created its
     * handler.
     */
    private void cancelPendingTasks() {
        if(workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Pending steps and the callback are cleared before disconnecting, so the caller's
     * ConnectCallback is not told about this disconnect. Setting connectedDevice to null makes a
     * later onDisConnected for this device fail the identity check and return.
     */
    public void disconnect() {
        cancelPendingTasks();
        clearErrorCallback();
        if(connectedDevice != null) {
            Logger.debug(TAG, threadPrefix() + "disConnect");
            BleManager.getInstance().a(connectedDevice);
            connectedDevice = null;
        }
    }

    /**
     * Prefix for log lines that names the calling thread, e.g. "[Thread ID:12] ".
     */
    private String threadPrefix() {
        return "[Thread ID:" + Thread.currentThread().getId() + "] ";
    }

}
