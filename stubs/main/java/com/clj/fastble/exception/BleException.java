// Stand-in for FastBle (com.clj.fastble), which no registry here serves: the failure it reports.
package com.clj.fastble.exception;

/**
 * This class is concrete and has no getCode, unlike FastBle's abstract BleException.
 */
public class BleException {
    private int code;
    private String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
