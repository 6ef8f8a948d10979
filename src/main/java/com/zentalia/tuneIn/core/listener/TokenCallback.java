/*
 * Tells the TuneIn library whether getting the device's token worked, with no data either way.
 */
package com.zentalia.tuneIn.core.listener;

public interface TokenCallback {
    void onSuccess();

    void onFailure();
}
