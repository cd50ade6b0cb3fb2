/*
 * Each Band is one fake remote device with its own address and name. Tests call phoneReady first,
 * then advertise to feed the app's active scan callbacks, then acceptLink once the app has called
 * connect. written and send need acceptLink to have run, since it stores the gatt they use. idle
 * runs the main looper's queued tasks, so the app's posted reactions happen before the test checks
 * them.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import ble.BleService;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Test helper that plays the band through Robolectric's Bluetooth shadows: it advertises to the
 * app's scan, takes the app's GATT link with the app's service, keeps what the app writes, and
 * sends the band's events.
 */
public class Band {

    public final BluetoothDevice device;
    /**
     * Write and notify properties: the app writes its commands to this characteristic and the
     * band's events arrive as changes of it.
     */
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleService.CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt gatt;

    public Band(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The name is set through the shadow so the app's scan rows can show it.
        shadowOf(device).setName(name);
    }

    /** The phone as the add-device screen wants it: Bluetooth and location on, permissions granted. */
    public static void phoneReady() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void advertise(int rssi) {
        // Built with no scan record and timestamp 0, so only the device and the rssi are carried.
        ScanResult result = new ScanResult(device, null, rssi, 0);
        // Delivers to every registered scan callback, so nothing is seen unless the app has
        // started scanning.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Takes the app's last connect: linked, its service found, notifications on. */
    public void acceptLink() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the newest gatt, from the app's latest connect, so a reconnect is answered rather
        // than an older link.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BleService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // The service is made discoverable before the connect is reported, so the app's discovery
        // after connecting finds the characteristic.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Idled twice, so tasks queued by the first round's callbacks also run.
        idle();
        idle();
    }

    public void drop() {
        // Reports a clean disconnect with status GATT_SUCCESS, unlike a failed link.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    /** The last frame the app wrote. */
    public byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    public void send(byte event, byte... value) {
        // The frame is the event byte followed by the value bytes: send(EVT, 0) gives {EVT, 0}.
        byte[] frame = new byte[value.length + 1];
        frame[0] = event;
        System.arraycopy(value, 0, frame, 1, value.length);
        // Calls the app's GATT callback directly, as a notification on the characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, frame);
        idle();
    }
}
