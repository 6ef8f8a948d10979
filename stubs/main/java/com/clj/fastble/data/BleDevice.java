// Stand-in for FastBle (com.clj.fastble), which no registry here serves: a device as a scan saw it.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * FastBle's BleDevice also has getName and getMac, which this stub does not have.
 */
public class BleDevice {
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
