/*
 * Owns one Bluetooth LE link per band type. It scans, keeps the last record of each device seen,
 * connects over GATT, finds the app's characteristic, turns on its notifications, then writes
 * frames to it and hands notified frames to the subclass. GATT callbacks are reposted to the main
 * thread and ignored unless they belong to the link held now. All types share static state: the
 * controller list, the context that init must set before any scan or connect, and the one
 * controller linked now.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.data.DeviceManagers;
import app.data.PrimaryDeviceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Bluetooth LE link to the band of one type: scans, connects over GATT, writes the app's
 * frames and hands the band's notifications to the type's protocol. Everything it reports reaches
 * its listeners on the main thread.
 */
public abstract class BleController {

    /**
     * Each controller adds itself when built, which lets the Bluetooth receiver reach every type's
     * listeners once that type's class has loaded.
     */
    private static final List<BleController> controllers = new ArrayList<>();
    private static Context context;
    /**
     * Shared across types: the latest successful link sets it, and only that controller's
     * disconnect clears it.
     */
    private static BleController linked;

    public final int type;
    /** Read by the screen's timer thread while scan callbacks write it. */
    private final Map<String, BleService.ScanRecord> scanResults = new ConcurrentHashMap<>();
    /** One listener per tag: a later one under the same tag takes the place of the earlier. */
    private final Map<String, BleService.ConnectionListener> listeners = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field, so removeCallbacks can find and cancel the pending timeout.
     */
    private final Runnable stopScanTask = this::stopScan;
    private BluetoothGatt gatt;
    /**
     * Non-null exactly while the link is ready. onConnectResult sets it on success and disconnect
     * clears it; isConnected and send read it.
     */
    private BluetoothGattCharacteristic characteristic;

    protected BleController(int type) {
        this.type = type;
        controllers.add(this);
    }

    /**
     * Takes the application's context, where the app starts, and from then on tells every
     * controller's listeners when Bluetooth turns on or off.
     */
    public static void init(Context applicationContext) {
        // A repeat call with the same context registers nothing, so recreating LauncherActivity
        // adds no second receiver.
        if (context == applicationContext) {
            return;
        }
        context = applicationContext;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    for (BleController controller : controllers) {
                        for (BleService.ConnectionListener listener : controller.listeners()) {
                            listener.onBluetoothToggled(state == BluetoothAdapter.STATE_ON);
                        }
                    }
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
    }

    /** The controller whose band is linked now, or null. */
    public static BleController getLinked() {
        return linked;
    }

    /** The band's frames, one event byte and its value. */
    protected abstract void onFrame(byte[] frame);

    public void addListener(BleService.ConnectionListener listener, String tag) {
        listeners.put(tag, listener);
    }

    public void removeListener(BleService.ConnectionListener listener) {
        listeners.values().remove(listener);
    }

    private List<BleService.ConnectionListener> listeners() {
        return new ArrayList<>(listeners.values());
    }

    /** The adapter's scanner; null while Bluetooth is off. */
    private static BluetoothLeScanner scanner() {
        return context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
    }

    /** Scans until stopScan or the timeout; does nothing while Bluetooth is off. */
    public void startScan(long timeoutMs) {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            // Scans with no filter, so every advertising device is recorded, whatever its type.
            scanner.startScan(scanCallback);
            // A second start resets the timer: starting again at 10 s with a 15 s timeout stops
            // the scan at 25 s.
            main.removeCallbacks(stopScanTask);
            main.postDelayed(stopScanTask, timeoutMs);
        }
    }

    public void stopScan() {
        main.removeCallbacks(stopScanTask);
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /** The last record of each device seen, by address; clearing it forgets them. */
    public Collection<BleService.ScanRecord> getScanResults() {
        // Returns a live view of the concurrent map, not a copy. It changes as results arrive, and
        // iterating it never throws because of that.
        return scanResults.values();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Keyed by address, so each new advertisement replaces the device's record with a
            // fresh signal and time.
            scanResults.put(result.getDevice().getAddress(), new BleService.ScanRecord(result.getDevice(), result.getRssi(), System.currentTimeMillis()));
        }
    };

    public void connect(BleService.ScanRecord record) {
        // Drops any earlier link first, so each controller holds at most one GATT link, and
        // callbacks from the old link fail the gatt check.
        disconnect();
        gatt = record.bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        characteristic = null;
        if (linked == this) {
            linked = null;
        }
    }

    public boolean isConnected() {
        return characteristic != null;
    }

    /**
     * Writes one frame: the command byte, then the payload. The callback hears 0 when the link
     * took it, -1 when there is no link or the write was refused.
     */
    public void send(byte command, byte[] payload, BleService.ResultCallback callback) {
        byte[] frame = new byte[payload.length + 1];
        frame[0] = command;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        // Short-circuits, so no write is tried without a characteristic. A result of 0 means only
        // that the write was started, not that the band answered.
        boolean written = characteristic != null && characteristic.setValue(frame) && gatt.writeCharacteristic(characteristic);
        // Runs at once on the caller's thread, before any reply frame arrives.
        callback.onResult(written ? 0 : -1);
    }

    private void onConnectResult(BluetoothGattCharacteristic linkedCharacteristic, int errorCode) {
        if (errorCode == 0) {
            characteristic = linkedCharacteristic;
            linked = this;
            // Stores the band's address and name for this type before listeners hear 0, so they
            // can read them.
            DeviceManagers.get(PrimaryDeviceManager.class).setLinkedDevice(type, gatt.getDevice());
        } else {
            // On failure the link is closed, so a retry starts again from connect.
            disconnect();
        }
        for (BleService.ConnectionListener listener : listeners()) {
            listener.onConnectResult(errorCode);
        }
    }

    /** Each callback runs on the main thread, and only for the link held now. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                // Drops events from a link that connect replaced or disconnect closed.
                if (g != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // Connected is not ready yet; the result comes after service discovery and the
                    // notify descriptor write.
                    g.discoverServices();
                } else if (isConnected()) {
                    disconnect();
                    for (BleService.ConnectionListener listener : listeners()) {
                        listener.onDisconnected();
                    }
                } else {
                    // A clean disconnect before setup finished reports -1, so it is never read as
                    // the success value 0.
                    onConnectResult(null, status == BluetoothGatt.GATT_SUCCESS ? -1 : status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt) {
                    return;
                }
                BluetoothGattService service = g.getService(BleService.SERVICE_UUID);
                BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(BleService.CHARACTERISTIC_UUID);
                // A missing service or characteristic, or notifications refused on the phone,
                // fails the connect with -1.
                if (ch == null || !g.setCharacteristicNotification(ch, true)) {
                    onConnectResult(null, -1);
                    return;
                }
                BluetoothGattDescriptor descriptor = ch.getDescriptor(BleService.NOTIFY_DESCRIPTOR_UUID);
                // If the characteristic has no notify descriptor, the link counts as ready at
                // once; otherwise onDescriptorWrite ends setup.
                if (descriptor == null) {
                    onConnectResult(ch, 0);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(descriptor);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> {
                if (g == gatt) {
                    // The write's status becomes the connect result; GATT_SUCCESS is 0, so success
                    // reads as 0.
                    onConnectResult(descriptor.getCharacteristic(), status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            // Frames are posted in arrival order to the subclass's onFrame on the main thread.
            main.post(() -> onFrame(value));
        }

        /** Before Android 13 the value comes on the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // Copied at once, because the next notification can overwrite the characteristic's
            // value before the posted task runs.
            byte[] value = ch.getValue().clone();
            main.post(() -> onFrame(value));
        }
    };
}
