/*
 * Asks a speaker over HTTP for its TuneIn token and hands the raw answer to the caller's callback.
 */
package com.galsaza.action.tuneIn;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.request.DeviceRequest;
import com.galsaza.utils.request.RequestCallback;

/**
 * TuneIn requests answered by the device itself.
 */
public class TuneInDeviceRequest {
    /**
     * The device answers with its token as JSON (DeviceTokenInfo).
     */
    public static void getTokenFromDevice(DeviceItem deviceItem, RequestCallback callback) {
        // The callback gets a RequestResult whose body the caller parses; nothing here checks the
        // status code.
        DeviceRequest.get(deviceItem, "/tunein/token", callback);
    }
}
