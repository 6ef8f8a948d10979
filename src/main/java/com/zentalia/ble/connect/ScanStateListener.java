/*
 * Scan callbacks for BleClient's state-check failure codes 1 to 5, each valid device found, and
 * the end of the scan.
 */
package com.zentalia.ble.connect;

import com.zentalia.ble.data.ScanInfo;

public interface ScanStateListener {
    /**
     *  扫描异常失败，包括蓝牙关闭，蓝牙未找到
     * @param status 失败的状态
     */
    void onScanFailed(int status);
    /**
     * 扫描完成
     */
    void onScanFinished();
    /**
     * 扫描到设备
     */
    void onDeviceFound(ScanInfo device);
}
