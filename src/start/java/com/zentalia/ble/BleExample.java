/*
 * Drives BleClient end to end on Robolectric's paused main looper against a BleSpeakerStandIn
 * built on the same application, printing every callback and asserting nothing. The steps are
 * strictly ordered: the scan listener stores the device it finds in the found field, connect later
 * reads that field, and commands are sent only after the connect window. Each gap is covered by
 * run(ms), which lets the looper deliver the callbacks that fill found and connected.
 */
package com.zentalia.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.zentalia.ble.connect.BleClient;
import com.zentalia.ble.connect.ConnectCallback;
import com.zentalia.ble.connect.ScanStateListener;
import com.zentalia.ble.connect.WriteCallback;
import com.zentalia.ble.data.ScanInfo;
import com.zentalia.ble.standin.BleSpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The BLE library's example, under Robolectric with the BLE speaker stand-in: scan, connect, send
 * two commands, print what comes back, disconnect. Run with mvn -B test -Dtest=BleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    private ScanInfo found;
    private boolean connected;

    /**
     * Each round sleeps 10 ms of real time, for work on other threads, then moves the looper clock
     * 50 ms and runs what falls due; run(100) is 2 rounds and run(2000) is 40.
     */
    private void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void run() throws Exception {
        new BleSpeakerStandIn(RuntimeEnvironment.getApplication());
        BleClient client = new BleClient(RuntimeEnvironment.getApplication());
        client.startScan(new ScanStateListener() {
            public void onScanFailed(int status) { System.out.println("scan failed: " + status); }
            public void onScanFinished() { System.out.println("scan finished"); }
            public void onDeviceFound(ScanInfo device) { System.out.println("found " + device.getAddress()); found = device; }
        });
        // If no device was reported in these 100 ms of looper time, found is still null when
        // connect reads it.
        run(100);
        // Added before connect and the commands, so the answers to both commands are printed.
        client.addResponseListener((code, text) -> System.out.println("response " + code + ": " + text));
        client.connect(found, new ConnectCallback() {
            public void onStartConnect() { System.out.println("connecting"); }
            public void onConnected(BluetoothGatt device, int status) { System.out.println("connected"); connected = true; }
            public void onConnectFailed(Exception e) { System.out.println("connect failed: " + e.getMessage()); }
            public void onDisconnected(boolean isActive, BluetoothGatt device, int status) { System.out.println("disconnected"); }
            public void onError(int errorType, String errorMessage) { System.out.println("error " + errorType + ": " + errorMessage); }
        });
        run(2000);
        WriteCallback progress = new WriteCallback() {
            public void onWriteFailed(Exception e) { System.out.println("write failed: " + e.getMessage()); }
            public void onWriteProgress(int current, int total, byte[] justWrite) { System.out.println("wrote piece " + current + "/" + total); }
        };
        client.sendCommand(1, "getStatus", progress);
        client.sendCommand(2, "setVolume:30", progress);
        run(1000);
        client.disconnect();
        // connected is set by onConnected and never reset, so this prints true after the
        // disconnect if the connection ever succeeded.
        System.out.println("connected before disconnect: " + connected);
    }
}
