// Stand-in for FastBle (com.clj.fastble), which no registry here serves: the scan's rule, its timeout.
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private long scanTimeOut;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * Only the timeout is kept, while FastBle's builder can also filter by service UUID, name and
     * MAC.
     */
    public static class Builder {
        private long scanTimeOut = 10000;

        public Builder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
