/*
 * Robolectric tests of BleClient against a BleSpeakerStandIn on the test application, and of
 * CommandEncoder's framing. Every scan, connect, write and response callback appends a short
 * string to events, so each test checks the order and content of that list, either exactly or by
 * waiting for an entry. setUp builds the client and waits for its worker handler. connectedSpeaker
 * adds the response listener and connects before a test's own steps, and waitFor is what lets
 * queued callbacks run.
 */
package com.zentalia.ble.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.zentalia.ble.config.BleConfig;
import com.zentalia.ble.data.CommandEncoder;
import com.zentalia.ble.data.ScanInfo;
import com.zentalia.ble.standin.BleSpeakerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {
    /**
     * Copy-on-write, as callbacks can append while waitFor reads it; each test's instance starts
     * empty.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;
    private BleClient client;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        client = new BleClient(app);
        // BleServiceManager sets its worker handler on its own thread, long before a real device
        // answers; a connection that the looper finishes first would find it unset.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(client.bleManager, "workHandler") == null; i++) {
            // Real sleep rather than looper time, since the handler is set on another thread;
            // after 500 rounds, or 5 s, the loop gives up without failing.
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper, moving the clock on, until the condition holds. Real time passes too,
     * for the worker thread's posts.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds give up to 15 s of looper time (50 ms each) in about 3 s of real time. The
        // assert message is the events list, so a timeout shows what did arrive.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    private ScanStateListener scanListener() {
        return new ScanStateListener() {
            public void onScanFailed(int status) { events.add("failed " + status); }
            public void onScanFinished() { events.add("finished"); }
            public void onDeviceFound(ScanInfo device) { events.add("found " + device.getAddress()); }
        };
    }

    private ConnectCallback connectCallback() {
        return new ConnectCallback() {
            public void onStartConnect() { events.add("start"); }
            public void onConnected(BluetoothGatt device, int status) { events.add("connected"); }
            public void onConnectFailed(Exception e) { events.add("connect failed"); }
            public void onDisconnected(boolean isActive, BluetoothGatt device, int status) { events.add("disconnected " + isActive); }
            public void onError(int errorType, String errorMessage) { events.add("error " + errorType); }
        };
    }

    private WriteCallback writeCallback() {
        return new WriteCallback() {
            public void onWriteFailed(Exception e) { events.add("write failed"); }
            public void onWriteProgress(int current, int total, byte[] justWrite) { events.add("wrote " + current + "/" + total + " " + justWrite.length); }
        };
    }

    private BleSpeakerStandIn connectedSpeaker() throws InterruptedException {
        BleSpeakerStandIn speaker = new BleSpeakerStandIn(app);
        // Added before connect, so responses to later commands are recorded, each with its code
        // and text in one entry.
        client.addResponseListener((code, text) -> events.add("response " + code + " " + text));
        client.connect(new ScanInfo.ScanInfoBuilder().setDevice(speaker.device).setAddress(BleSpeakerStandIn.ADDRESS).build(), connectCallback());
        waitFor(() -> events.contains("connected"));
        return speaker;
    }

    @Test
    public void clientNeedsTheApplication() {
        // Only the Application itself is accepted; a wrapper around it throws.
        assertThrows(IllegalArgumentException.class, () -> new BleClient(new ContextWrapper(app)));
    }

    @Test
    public void scanReportsBluetoothStateFailures() {
        client.startScan(scanListener());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        client.startScan(scanListener());
        // Both failures come back synchronously, without running the looper. The first call, with
        // no BLE feature declared, reports 1; the second, with the feature on but the adapter off,
        // reports 3.
        assertEquals(List.of("failed 1", "failed 3"), events);
    }

    @Test
    public void frameworkScanFindsTheSpeakerAndStops() throws InterruptedException {
        new BleSpeakerStandIn(app);
        client.startScan(scanListener());
        client.stopScan();
        waitFor(() -> events.contains("finished"));
        // Even when stopped right after starting, the scan reports the speaker exactly once, ahead
        // of "finished".
        assertEquals(List.of("found " + BleSpeakerStandIn.ADDRESS, "finished"), events);
    }

    @Test
    public void fastBleScanFindsTheSpeakerAndStops() throws InterruptedException {
        new BleSpeakerStandIn(app);
        // With setUseFastBle, the test waits for the device before stopping and checks only that
        // both entries appear, not their order or count.
        client.setConfig(new BleConfig.BleConfigBuilder().setUseFastBle(true).build());
        client.startScan(scanListener());
        waitFor(() -> events.contains("found " + BleSpeakerStandIn.ADDRESS));
        client.stopScan();
        waitFor(() -> events.contains("finished"));
    }

    @Test
    public void commandGoesOutInPiecesAndItsResponseComesBackWhole() throws InterruptedException {
        connectedSpeaker();
        assertEquals("start", events.get(0));
        // The MTU granted at 500 ms sets the split size to 182, so 201 framed bytes go in 2 pieces; the
        // response comes in 20-byte packets, the last one a single byte.
        String text = "x".repeat(189);
        // CommandEncoder adds 12 header bytes (see the encoder test), so 189 text bytes frame to
        // 201, sent as pieces of 182 and 19. The code 0x1234 comes back as 4660 in the response
        // entry.
        client.sendCommand(0x1234, text, writeCallback());
        waitFor(() -> events.contains("response 4660 " + text));
        assertTrue(events.toString(), events.contains("wrote 1/2 182") && events.contains("wrote 2/2 19"));

        client.disconnect();
        events.clear();
        client.sendCommand(1, "status", writeCallback());
        // The condition holds at once, so this returns without running the looper; the empty list
        // shows that sendCommand after disconnect reported nothing synchronously.
        waitFor(() -> true);
        assertEquals(List.of(), events);
    }

    @Test
    public void speakerDroppingTheConnectionIsReported() throws InterruptedException {
        BleSpeakerStandIn speaker = connectedSpeaker();
        speaker.disconnect();
        // The speaker, not the client, ended the connection, so isActive is false.
        waitFor(() -> events.contains("disconnected false"));
    }

    @Test
    public void reconnectingIsNotUndoneByTheOldConnectionsDisconnect() throws InterruptedException {
        BleSpeakerStandIn speaker = connectedSpeaker();
        client.disconnect();
        // Cleared right after disconnect and before the looper runs, so a late callback from the
        // old connection would show up in the exact list below.
        events.clear();
        client.connect(new ScanInfo.ScanInfoBuilder().setDevice(speaker.device).setAddress(BleSpeakerStandIn.ADDRESS).build(), connectCallback());
        waitFor(() -> events.contains("connected"));
        assertEquals(List.of("start", "connected"), events);
    }

    @Test
    public void continuationWithNoOpenFrameIsDropped() throws InterruptedException {
        BleSpeakerStandIn speaker = connectedSpeaker();
        // These two bytes don't start a frame; the framed reply to the next command must still
        // arrive as "ok" under code 1.
        speaker.send(new byte[] {'a', 'b'});
        client.sendCommand(1, "ok", writeCallback());
        waitFor(() -> events.contains("response 1 ok"));
    }

    @Test
    public void connectionRefusedFourTimesFails() throws InterruptedException {
        BleSpeakerStandIn speaker = new BleSpeakerStandIn(app);
        speaker.refuseConnections(4);
        client.connect(new ScanInfo.ScanInfoBuilder().setDevice(speaker.device).setAddress(BleSpeakerStandIn.ADDRESS).build(), connectCallback());
        waitFor(() -> events.contains("connect failed"));
        // Four refusals give four onStartConnect calls, one per attempt, then a single failure.
        assertEquals(List.of("start", "start", "start", "start", "connect failed"), events);
    }

    @Test
    public void unknownAddressIsAnError() {
        client.connect(new ScanInfo.ScanInfoBuilder().setAddress("not an address").build(), connectCallback());
        // Reported at once, with no looper run and no "start" before it.
        assertEquals(List.of("error 4103"), events);
    }

    @Test
    public void encoderFramesTheCommandAndRefusesLargeCodes() {
        // The frame is two fixed leading bytes, six zero bytes, the code in two bytes high first
        // (0x12, 0x34), the text length in two bytes (0, 2), then the text. 0x10000 doesn't fit in
        // two bytes, so it gives null.
        assertArrayEquals(new byte[] {0x4C, 0x50, 0, 0, 0, 0, 0, 0, 0x12, 0x34, 0, 2, 'o', 'k'}, CommandEncoder.encode(0x1234, "ok"));
        assertNull(CommandEncoder.encode(0x10000, "ok"));
    }
}
