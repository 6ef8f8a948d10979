/*
 * Describes one speaker: its uuid, which keys its stored TuneIn token, its playback state, and the
 * address DeviceRequest sends to.
 */
package com.galsaza.model;

/**
 * A speaker the app controls; requests go to http://address/.
 */
public class DeviceItem {
    public DevStatus devStatus = new DevStatus();
    public DeviceInfoExt devInfoExt = new DeviceInfoExt();
    /**
     * host:port
     */
    public String address;

    public static class DevStatus {
        public String uuid;
    }
}
