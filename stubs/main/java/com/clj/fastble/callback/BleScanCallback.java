// Stand-in for FastBle (com.clj.fastble), which no registry here serves; the callback names are the
// ones its build exposes.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /**
     * One device found while scanning.
     */
    public abstract void c(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
