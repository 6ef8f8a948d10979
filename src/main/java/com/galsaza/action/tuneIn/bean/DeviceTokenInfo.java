/*
 * Holds the device's token answer; the field name matches the JSON key access_token.
 */
package com.galsaza.action.tuneIn.bean;

/**
 * The TuneIn token as the device reports it.
 */
public class DeviceTokenInfo {
    public String access_token;
}
