// Stand-in for FastBle (com.clj.fastble), which no registry here serves; the callback names are the
// ones its build exposes.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
