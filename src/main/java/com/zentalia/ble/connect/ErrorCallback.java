package com.zentalia.ble.connect;

/**
 * Errors from the manager include 4099, 4100, 4102 and 4103.
 */
public interface ErrorCallback {
    /**
     *  这个方法由连接设备类来实现, 在其他地方如果错误可以抛到这里来    
     * @param ErrorType 错误类型
     */
    public void onError(int ErrorType, String errorMessage);
}
