// Stand-in for the BLE speaker, for runs and tests, played through Robolectric's Bluetooth shadows:
// it turns the radio on, advertises the speaker's service, accepts a connection (or refuses as many
// as it is told to), and answers each written command with a response frame of the same code, its
// text echoed, in 20-byte packets.
package com.zentalia.ble.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class BleSpeakerStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("01000100-4C69-6E6B-506C-617947415454");
    private static final UUID CHARACTERISTIC = UUID.fromString("01000200-4C69-6E6B-506C-617947415454");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /**
     * The connection now open, null before the first one.
     */
    public BluetoothGatt gatt;
    private int refusals;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();

    public BleSpeakerStandIn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("BLE speaker");
        shadowOf(device).setGattConnectionInterceptor(this);
        // Flags, then the complete list of 128-bit service UUIDs, least significant byte first.
        byte[] record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {2, 0x01, 0x06, 17, 0x07})
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
    }

    /**
     * The next count connections fail as a device out of reach would.
     */
    public void refuseConnections(int count) {
        refusals = count;
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        if (refusals > 0) {
            refusals--;
            handler.post(() -> shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received(value);
                return super.setValue(value);
            }
        };
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        handler.post(gatt::connect);
    }

    /**
     * Drops the connection from the speaker's side.
     */
    public void disconnect() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Sends one packet to the connected client as a notification.
     */
    public void send(byte[] packet) {
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, packet);
    }

    private void received(byte[] piece) {
        command.write(piece, 0, piece.length);
        byte[] bytes = command.toByteArray();
        if (bytes.length < 12) {
            return;
        }
        ByteBuffer request = ByteBuffer.wrap(bytes);
        int cmd = request.getShort(8) & 0xFFFF;
        int length = request.getShort(10) & 0xFFFF;
        if (bytes.length < 12 + length) {
            return;
        }
        command.reset();
        final byte[] response = ByteBuffer.allocate(12 + length).putShort((short) 0x4C50).putShort((short) 0x8000)
                .putShort((short) 0).putShort((short) 0).putShort((short) cmd).putShort((short) length)
                .put(bytes, 12, length).array();
        handler.post(() -> {
            for (int start = 0; start < response.length; start += 20) {
                send(Arrays.copyOfRange(response, start, Math.min(response.length, start + 20)));
            }
        });
    }
}
