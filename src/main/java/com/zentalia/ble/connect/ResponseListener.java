/*
 * Receives each reassembled response's status code and result string.
 */
package com.zentalia.ble.connect;

public interface ResponseListener {

    public void onResponse(int responsedCode, String result);
}
