// Stand-in for FastBle (com.clj.fastble), which no registry here serves: the members the BLE library
// calls, under the short names its build exposes, doing the work through Android's Bluetooth API.
// Callbacks are delivered on the main thread.
package com.clj.fastble;

import android.app.Application;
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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BluetoothAdapter adapter;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int splitSize = 20;
    private final Map<String, Connection> connections = new HashMap<>();

    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            k();
        }
    };

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The Bluetooth adapter, null before init.
     */
    public BluetoothAdapter b() {
        return adapter;
    }

    /**
     * A device for the address, null when there is no adapter or the address is not one.
     */
    public BleDevice a(String mac) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return null;
        }
        return new BleDevice(adapter.getRemoteDevice(mac), 0, null);
    }

    /**
     * Pieces of this size are written one after another.
     */
    public void a(int size) {
        // Any size is kept here, whereas FastBle ignores a split size that is not above zero.
        splitSize = size;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public synchronized void scan(BleScanCallback callback) {
        // A running scan keeps its scanner, so that k() stops that scan.
        BluetoothLeScanner leScanner = scanCallback != null || adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            callback.onScanStarted(false);
            return;
        }
        scanner = leScanner;
        bleScanCallback = callback;
        scanResults.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanResults.add(bleDevice);
                        callback.c(bleDevice);
                    }
                });
            }
        };
        callback.onScanStarted(true);
        // Only the rule's timeout is used, and startScan gets no filters, so every device found is
        // reported; FastBle's scan also applies the rule's service UUIDs, names and MAC.
        scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
        mainHandler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    /**
     * Cancels the scan; its callback hears onScanFinished with the devices found.
     */
    public synchronized void k() {
        if (scanCallback == null) {
            return;
        }
        mainHandler.removeCallbacks(scanTimeout);
        scanner.stopScan(scanCallback);
        scanCallback = null;
        final BleScanCallback callback = bleScanCallback;
        final List<BleDevice> found = new ArrayList<>(scanResults);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(found);
            }
        });
    }

    /**
     * There is no check that Bluetooth is enabled or that the device is set; FastBle's connect
     * reports both cases through onConnectFail before connecting.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection connection = new Connection(bleDevice, callback);
        synchronized (connections) {
            connections.put(bleDevice.getDevice().getAddress(), connection);
        }
        callback.onStartConnect();
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Disconnects the device; its callback hears onDisConnected as an active disconnect.
     */
    public void a(BleDevice bleDevice) {
        Connection connection = connection(bleDevice);
        if (connection != null && connection.gatt != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, notifyUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException(102, "this characteristic not support notify!"));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        int status = connection.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            callback.onNotifyFailure(new BleException(status, "gatt writeDescriptor fail"));
        }
    }

    /**
     * sendNextWhenLastSuccess is ignored: each piece always waits for the previous one's
     * onCharacteristicWrite, whereas FastBle with it false sends pieces on the interval alone.
     * Null data also throws here, where FastBle reports onWriteFailure.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, writeUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException(102, "this characteristic not support write!"));
            return;
        }
        List<byte[]> pieces = new ArrayList<>();
        int size = split ? splitSize : data.length;
        for (int start = 0; start < data.length; start += size) {
            pieces.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + size)));
        }
        connection.writes.add(new PendingWrite(characteristic, pieces, intervalBetweenTwoPackage, callback));
        if (connection.writes.size() == 1) {
            connection.writeNext();
        }
    }

    /**
     * There is no range check: FastBle fails an MTU above 512 or below 23 through onSetMTUFailure
     * without asking the device, while here any value goes to requestMtu.
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connection(bleDevice);
        if (connection == null || connection.gatt == null) {
            callback.onSetMTUFailure(new BleException(102, "this device not connect!"));
            return;
        }
        connection.mtuCallback = callback;
        if (!connection.gatt.requestMtu(mtu)) {
            callback.onSetMTUFailure(new BleException(102, "gatt requestMtu fail"));
        }
    }

    private Connection connection(BleDevice bleDevice) {
        synchronized (connections) {
            return connections.get(bleDevice.getDevice().getAddress());
        }
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid, String uuid) {
        if (connection == null || connection.gatt == null) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private static class PendingWrite {
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> pieces;
        final long interval;
        final BleWriteCallback callback;
        int written;

        PendingWrite(BluetoothGattCharacteristic characteristic, List<byte[]> pieces, long interval, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.pieces = pieces;
            this.interval = interval;
            this.callback = callback;
        }
    }

    /**
     * One device's GATT connection and what waits on it.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        BleMtuChangedCallback mtuCallback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final List<PendingWrite> writes = new ArrayList<>();

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                }
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                return;
            }
            gatt.close();
            synchronized (connections) {
                connections.remove(bleDevice.getDevice().getAddress(), this);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                    } else {
                        callback.onConnectFail(bleDevice, new BleException(status, "Gatt Exception Occurred! status: " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                return;
            }
            connected = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectSuccess(bleDevice, gatt, status);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {
            final BleMtuChangedCallback mtuChanged = mtuCallback;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mtuChanged.onMtuChanged(mtu);
                    } else {
                        mtuChanged.onSetMTUFailure(new BleException(status, "mtu change failed, status: " + status));
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final BleNotifyCallback notifyCallback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            if (notifyCallback == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifyCallback.onNotifySuccess();
                    } else {
                        notifyCallback.onNotifyFailure(new BleException(status, "gatt writeDescriptor fail"));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value) {
            final BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            if (notifyCallback == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCallback.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final PendingWrite write = writes.get(0);
            final int current = ++write.written;
            final byte[] piece = write.pieces.get(current - 1);
            final boolean done = current == write.pieces.size() || status != BluetoothGatt.GATT_SUCCESS;
            if (done) {
                writes.remove(0);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        write.callback.onWriteSuccess(current, write.pieces.size(), piece);
                    } else {
                        write.callback.onWriteFailure(new BleException(status, "gatt writeCharacteristic fail, status: " + status));
                    }
                }
            });
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeNext();
                }
            }, done ? 0 : write.interval);
        }

        /**
         * Writes the next piece of the first pending write; a refused write fails that write.
         */
        void writeNext() {
            if (writes.isEmpty()) {
                return;
            }
            PendingWrite write = writes.get(0);
            byte[] piece = write.pieces.get(write.written);
            int status = gatt.writeCharacteristic(write.characteristic, piece, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writes.remove(0);
                write.callback.onWriteFailure(new BleException(status, "gatt writeCharacteristic fail, status: " + status));
                writeNext();
            }
        }
    }
}
