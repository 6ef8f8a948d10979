/*
 * Immutable BLE scan settings built through BleConfigBuilder: whether to use FastBle, and the
 * ScanSettings mode for the framework scanner. The config copies the builder's fields at build, so
 * later builder changes leave configs already built alone.
 */
package com.zentalia.ble.config;

import android.bluetooth.le.ScanSettings;

/**
 * Chooses the scan engine (FastBle or the framework scanner) and the framework scan mode.
 */
public class BleConfig {
    private boolean useFastBle;
    private int scanMode;

    private BleConfig(BleConfigBuilder builder) {
        this.useFastBle = builder.useFastBle;
        this.scanMode = builder.scanMode;
    }

    public boolean useFastBle() {
        return useFastBle;
    }

    /**
     * A ScanSettings SCAN_MODE_* value, stored as given with no range check.
     */
    public int getScanMode() {
        return scanMode;
    }

    /**
     * Defaults to the framework scan in low-latency mode.
     */
    public static class BleConfigBuilder {
        private boolean useFastBle = false;
        private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

        public BleConfigBuilder setUseFastBle(boolean useFastBle) {
            this.useFastBle = useFastBle;
            return this;
        }

        public BleConfigBuilder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public BleConfig build() {
            return new BleConfig(this);
        }
    }
}
