package com.zentalia.ble.observer;

/**
 * Watches the connection; BleClient keeps the one it is given.
 */
public interface ConnectionObserver {
}
