/*
 * Wraps BleServiceManager as the public entry point for scanning, connecting, sending commands and
 * receiving responses. The constructor requires an Application context, builds the manager and
 * initializes the FastBle singleton with it. Every other public method null-checks the manager and
 * forwards to it. startScan first runs checkBluetoothState, which reports any failure through the
 * listener's onScanFailed. connect stops any running scan before connecting.
 */
package com.zentalia.ble.connect;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.clj.fastble.BleManager;
import com.zentalia.ble.config.BleConfig;
import com.zentalia.ble.data.ScanInfo;
import com.zentalia.ble.observer.ConnectionObserver;
import com.zentalia.ble.util.Logger;

public class BleClient {
    /**
     * Target of all forwarding calls below; it is set once in the constructor.
     */
    protected BleServiceManager bleManager;

    private Context context;

    public void setConfig(BleConfig config) {
        if(bleManager != null) {
            bleManager.setConfig(config);
        }
    }

    /**
     * Logger.setConfig is a static call, so the setting is not tied to this client instance.
     */
    public void setLogConfig(Logger.LogConfig config) {
        Logger.setConfig(config);
    }

    /**
     * A null context or any Context that is not an Application, such as an Activity, throws
     * IllegalArgumentException before anything is created.
     */
    public BleClient(Context context) {
        if (context == null || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be Application!");
        }

        this.context = context;
        bleManager = new BleServiceManager(context);
        BleManager.getInstance().init((Application)context);
    }

    /**
     * Returns 0 when scanning may start, otherwise the code of the first failing check in this
     * order: 5 for a null context, 4 for an API below Lollipop, 1 for no BLE feature, 2 for no
     * BluetoothManager, 3 for a missing or disabled adapter. For example, a BLE-capable phone with
     * Bluetooth switched off yields 3, and onScanFailed(3) fires before the value is returned.
     */
    private static int checkBluetoothState(Context context, ScanStateListener listener) {
        int result=0;
        if(context == null) {
            result = 5;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result = 4;
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            result = 1;
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                result = 2;
            } else {
                BluetoothAdapter adapter = bluetoothManager.getAdapter();
                if(adapter == null || !adapter.isEnabled()) {
                    result = 3;
                }
            }
        }

        if(listener != null && result > 0) {
            listener.onScanFailed(result);
        }

        return result;
    }

    // 开始扫描  停止扫描
    public void startScan(ScanStateListener listener){
        if (context == null) return;
        // Any non-zero state aborts here, after the listener has already received onScanFailed.
        if(checkBluetoothState(context, listener) > 0) {
            return;
        }
        if(bleManager != null) {
            bleManager.startScan(listener);
        }
    }
    public void stopScan(){
        if(bleManager != null) {
            bleManager.stopScan();
        }
    }

    // 设置连接观察者
    public void setConnectionObserver(ConnectionObserver bleConnObserver) {
        if(bleManager != null) {
            bleManager.setConnectionObserver(bleConnObserver);
        }
    }

    public void addResponseListener(ResponseListener listener){
        if(bleManager != null) {
            bleManager.addResponseListener(listener);
        }
    }
    public void removeResponseListener(ResponseListener listener){
        if(bleManager != null) {
            bleManager.removeResponseListener(listener);
        }
    }

    /**
     * 发送指令
     */
    public void sendCommand(int cmd, String command, WriteCallback callback) {
        if(bleManager != null) {
            bleManager.sendCommand(cmd, command, callback);
        }
    }


    public void connect(ScanInfo scanInfo, ConnectCallback callback) {
        // Scanning is stopped before the connection attempt; stopScan does nothing when no scan is
        // running.
        stopScan();
        if(bleManager != null) {
            bleManager.connect(scanInfo, callback);
        }
    }
    // 断开蓝牙
    public void disconnect() {
        if(bleManager != null) {
            bleManager.disconnect();
        }
    }

}
