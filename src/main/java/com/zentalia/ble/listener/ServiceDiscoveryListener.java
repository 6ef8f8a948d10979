/*
 * A single-method callback for the result of GATT service discovery.
 */
package com.zentalia.ble.listener;

public interface ServiceDiscoveryListener {
    /**
     * The speaker's service was found on the connected device.
     */
    void onServicesDiscovered();
}
