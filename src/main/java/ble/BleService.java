/*
 * Collects what both ends of the link agree on: the GATT service, characteristic and notify
 * descriptor that BleController looks up, the command bytes the bind protocols put first in a
 * frame, and the event bytes BindProtocol.onFrame switches on. ScanRecord, ResultCallback and
 * ConnectionListener carry what BleController reports to the screens.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * The app's Bluetooth link to a band: the service and characteristic it uses, the frame bytes both
 * sides send, and the types that report what happens on the link. A frame is one command (app to
 * band) or event (band to app) byte, then its payload.
 */
public final class BleService {

    /**
     * BleController looks for this service after discovery; a band without it fails to connect
     * with -1.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    /**
     * One characteristic carries frames both ways: the app writes to it and the band notifies on
     * it.
     */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    /** The standard descriptor that turns a characteristic's notifications on at the band. */
    public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Payload: the phone's MAC text. */
    public static final byte CMD_BIND = 0x01;
    /** Payload: the phone's MAC text; the band answers EVT_OUTBIND_STATE and shows a code. */
    public static final byte CMD_REQUEST_UNBIND = 0x02;
    /** Payload: the code the user typed; the band answers EVT_UNBIND_RESULT. */
    public static final byte CMD_CONFIRM_UNBIND = 0x03;
    /** No payload. */
    public static final byte CMD_UNBIND = 0x04;
    /** Payload: the step target, 4 bytes big-endian; the band answers EVT_TARGET_STEP. */
    public static final byte CMD_TARGET_STEP = 0x05;

    /** Value: 0 waiting for the tap on the band, 2 low battery, 3 bound to another phone, other refused. */
    public static final byte EVT_BIND_STATE = 0x11;
    /** Value: the error code (0 bound), then the band's pin code text. */
    public static final byte EVT_BIND_RESULT = 0x12;
    /** Value: 0 when the band shows the unbind code. */
    public static final byte EVT_OUTBIND_STATE = 0x13;
    /** Value: 0 when the band took the code and let go of the other phone. */
    public static final byte EVT_UNBIND_RESULT = 0x14;
    /** Value: 0 when the band took the step target. */
    public static final byte EVT_TARGET_STEP = 0x15;

    private BleService() {
    }

    /** A device seen by a scan: its signal in dBm when last seen, and when (ms since the epoch). */
    public static class ScanRecord {
        public final BluetoothDevice bluetoothDevice;
        /**
         * Not final, yet BleController never updates it; each advertisement gets a fresh record
         * instead.
         */
        public int rssi;
        public long scanTime;

        public ScanRecord(BluetoothDevice bluetoothDevice, int rssi, long scanTime) {
            this.bluetoothDevice = bluetoothDevice;
            this.rssi = rssi;
            this.scanTime = scanTime;
        }
    }

    /** Hears whether a frame was written: 0 when the link took it. */
    public interface ResultCallback {
        void onResult(int errorCode);
    }

    /**
     * An abstract class, so listeners extend it. BleController delivers every callback on the main
     * thread.
     */
    public abstract static class ConnectionListener {
        /** 0 once linked and the band's notifications are on, else the failure's status. */
        public abstract void onConnectResult(int errorCode);

        /** The link dropped. */
        public abstract void onDisconnected();

        /**
         * Fired only for the settled on and off states, to every controller's listeners.
         */
        public abstract void onBluetoothToggled(boolean enabled);
    }
}
