/*
 * Describes one device seen during a BLE scan, built through ScanInfoBuilder; it is usable for
 * connecting only when isValid holds.
 */
package com.zentalia.ble.data;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

/**
 * One device seen by a scan: the device, its address and a copy of its scan record.
 */
public class ScanInfo {
    private BluetoothDevice device;
    private String address;
    private byte[] data;

    /**
     * Fields are taken from the builder at build, so reusing the builder afterwards does not
     * change this object.
     */
    private ScanInfo(ScanInfoBuilder builder) {
        this.device = builder.device;
        this.address = builder.address;
        this.data = builder.data;
    }

    public String getAddress() {
        return address;
    }

    /**
     * A device and a non-empty address are needed to connect.
     */
    public boolean isValid() {
        // e.g. an address of null or empty text is invalid even with a device, and so is an
        // address with no device.
        return device != null && !TextUtils.isEmpty(address);
    }

    public static class ScanInfoBuilder {
        private BluetoothDevice device;
        private String address;
        private byte[] data;

        public ScanInfoBuilder setDevice(BluetoothDevice device) {
            this.device = device;
            return this;
        }

        public ScanInfoBuilder setAddress(String address) {
            this.address = address;
            return this;
        }

        public ScanInfoBuilder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public ScanInfo build() {
            return new ScanInfo(this);
        }
    }
}
