/*
 * Receives the outcome of a DeviceRequest on the main thread: either an answer or the exception.
 */
package com.galsaza.utils.request;

public interface RequestCallback {
    /**
     * Any HTTP answer, as a RequestResult.
     */
    void onSuccess(Object obj);

    void onFailure(Exception e);
}
