/*
 * Connection lifecycle callbacks on top of ErrorCallback; connect stores one and reports start,
 * success, final failure and disconnection to it.
 */
package com.zentalia.ble.connect;

import android.bluetooth.BluetoothGatt;

public interface ConnectCallback extends ErrorCallback {
    public void onStartConnect();
    public void onConnected(BluetoothGatt device, int status);
    public void onConnectFailed(Exception e);
    public void onDisconnected(boolean isActive, BluetoothGatt device, int status);
}
