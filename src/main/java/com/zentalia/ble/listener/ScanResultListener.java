/*
 * Callbacks for a BLE scan: onDeviceFound for each device reported, and onScanFinished when the
 * scan ends.
 */
package com.zentalia.ble.listener;

import com.zentalia.ble.data.ScanInfo;

public interface ScanResultListener {
    void onDeviceFound(ScanInfo device);

    void onScanFinished();
}
