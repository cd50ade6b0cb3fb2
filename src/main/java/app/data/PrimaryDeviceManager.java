/*
 * Keeps the app's side of binding in memory: the address and record of the band a controller last
 * linked, the list of bound devices, the current device, and the listeners that BindProtocol tells
 * of bind events. For a type, setLinkedDevice must run before addBoundDevice, because the bound
 * device takes its address and nickname from what was stored then.
 */
package app.data;

import android.bluetooth.BluetoothDevice;

import app.data.model.BoundDevice;
import app.data.model.DeviceRecord;

import ble.PrimaryBleController;
import ble.primary.PrimaryBindProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The type-1 device and the binding of every type: the linked device's address and record, the
 * devices bound, the current one, and the listeners that hear the bind protocols.
 */
public class PrimaryDeviceManager {

    /**
     * BindProtocol.onFrame fires these for the band's events, passing each event's value byte read
     * as a signed int.
     */
    public interface OnBindListener {
        void onBindStateChanged(int state);

        void onBindResult(int errorCode, String pinCode);

        void onOutbindStateChanged(int state);

        void onUnbindStateChanged(int errorCode);
    }

    /** One listener per tag: a later one under the same tag takes the place of the earlier. */
    private final Map<String, OnBindListener> listeners = new LinkedHashMap<>();
    /**
     * Keyed by controller type (1, 2 or 3), so a new link of the same type replaces the record.
     */
    private final Map<Integer, DeviceRecord> records = new HashMap<>();
    private final List<BoundDevice> boundDevices = new ArrayList<>();
    /**
     * One field for all types: it holds the address of whichever band was linked last.
     */
    private String macAddress;
    private BoundDevice currentDevice;

    public void addListener(OnBindListener listener, String tag) {
        listeners.put(tag, listener);
    }

    /**
     * values().remove drops only the first tag found holding this listener, so the same listener
     * registered under two tags stays under the other one.
     */
    public void removeListener(OnBindListener listener) {
        listeners.values().remove(listener);
    }

    /**
     * Returns a copy, so a listener can add or remove listeners during the caller's loop without a
     * ConcurrentModificationException.
     */
    public List<OnBindListener> getListeners() {
        return new ArrayList<>(listeners.values());
    }

    /** Called by a controller once its device of that type is linked. */
    public void setLinkedDevice(int type, BluetoothDevice device) {
        // Overwritten on every link: after linking type 1 and then type 2, the address belongs to
        // the type-2 band.
        macAddress = device.getAddress();
        DeviceRecord record = new DeviceRecord();
        record.name = device.getName();
        records.put(type, record);
    }

    public String getMacAddress() {
        return macAddress;
    }

    public DeviceRecord getDeviceInfo(int type) {
        return records.get(type);
    }

    /** Called on a bind result 0: the linked device of that type becomes a bound device and the current one. */
    public void addBoundDevice(int type) {
        BoundDevice device = new BoundDevice();
        device.mac = macAddress;
        // Needs a record for this type from setLinkedDevice. The nickname is the name the band
        // gave when linked, which Android may report as null.
        device.nickname = records.get(type).name;
        // userId and deviceId stay null here, so rename must be given null for both to reach this
        // entry.
        device.status = 1;
        // Entries are not checked for duplicates, so binding the same band twice adds two entries
        // with the same address.
        boundDevices.add(device);
        currentDevice = device;
    }

    public BoundDevice getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(BoundDevice device) {
        currentDevice = device;
    }

    /**
     * Read from the type-1 protocol's flag, not from boundDevices. It becomes true only on a bind
     * result of 0 and false as soon as unbind is called.
     */
    public boolean isBound() {
        return PrimaryBindProtocol.getInstance().isBound();
    }

    public boolean isConnected() {
        return PrimaryBleController.getInstance().isConnected();
    }

    /** Forgets the device. The boolean that callers pass has no meaning here; it stays for them. */
    public void unbindDevice(BoundDevice device, boolean unused) {
        // BoundDevice does not override equals, so this removes only the very object taken from
        // the list.
        boundDevices.remove(device);
        if (currentDevice == device) {
            currentDevice = null;
        }
    }

    public void rename(String userId, String deviceId, String mac, String nickname) {
        for (BoundDevice device : boundDevices) {
            // All three fields must match, with null matching null through Objects.equals. Every
            // matching entry is renamed, not just the first.
            if (Objects.equals(device.userId, userId) && Objects.equals(device.deviceId, deviceId) && Objects.equals(device.mac, mac)) {
                device.nickname = nickname;
            }
        }
    }
}
