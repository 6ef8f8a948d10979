/*
 * Reports per-packet write progress or a write failure for sendCommand.
 */
package com.zentalia.ble.connect;

public interface WriteCallback {
    /**
     * 写失败
     */
    public void onWriteFailed(Exception e);

    public void onWriteProgress(int current, int total, byte[] justWrite);
}
