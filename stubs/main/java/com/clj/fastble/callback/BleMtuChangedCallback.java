// Stand-in for FastBle (com.clj.fastble), which no registry here serves; the callback names are the
// ones its build exposes.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
