/*
 * Sends play and pause requests to whichever device is current at call time, with no callback, so
 * no answer or failure is reported.
 */
package com.galsaza.service;

import com.galsaza.app.WAApplication;
import com.galsaza.utils.request.DeviceRequest;

/**
 * Play and pause on the current device.
 */
public class PlayController {
    public void play() {
        DeviceRequest.get(WAApplication.instance.currentDevice, "/play", null);
    }

    public void pause() {
        DeviceRequest.get(WAApplication.instance.currentDevice, "/pause", null);
    }
}
