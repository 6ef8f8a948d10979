/*
 * Keeps the app's own view of one device's playback: a status that starts as STOPPED, a track
 * source that starts empty, and a timer for the last play or pause request. PlayQueueHelper writes
 * the status and source, and ContentPageHelper shows them.
 */
package com.galsaza.model;

import android.os.SystemClock;

/**
 * What the app knows of a device's playback.
 */
public class DeviceInfoExt {
    /**
     * Public and created with the object, so it is never null for callers.
     */
    public PausePlayDelayedTimer mPausePlayDelayedTimer = new PausePlayDelayedTimer();
    private String dlnaPlayStatus = "STOPPED";
    private String dlnaTrackSource = "";

    public String getDlnaPlayStatus() {
        return dlnaPlayStatus;
    }

    /**
     * The status as the app last set it, before the device reports its own.
     */
    public void setDlnaPlayStatusByLocal(String status) {
        dlnaPlayStatus = status;
    }

    public String getDlnaTrackSource() {
        return dlnaTrackSource;
    }

    public void setDlnaTrackSource(String source) {
        dlnaTrackSource = source;
    }

    /**
     * Records when a play or pause was last asked for.
     */
    public static class PausePlayDelayedTimer {
        private long startTime;

        public void updateStartTime() {
            // uptimeMillis stops while the device sleeps, so this measures awake time rather than
            // wall-clock time.
            startTime = SystemClock.uptimeMillis();
        }
    }
}
