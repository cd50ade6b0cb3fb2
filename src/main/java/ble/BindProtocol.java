/*
 * Turns the band's frames into app events and sends the bind frames for one band type; each
 * subclass supplies its controller. onFrame splits a frame into an event byte and a value, updates
 * the bound flag, records the bound device on success, and calls the listeners. Bind states go to
 * PrimaryDeviceManager's listeners unless a subclass overrides onBindState; the other events go to
 * them for every type.
 */
package ble;

import app.data.DeviceManagers;
import app.data.PrimaryDeviceManager;

import core.sdk.device.manager.DeviceManager;

import java.nio.charset.StandardCharsets;

/**
 * What the three types' bind protocols share: the bind and unbind frames, whether the band is
 * bound, and the band's events, each handed to the listeners that BleService's constants name.
 */
public abstract class BindProtocol {

    /**
     * Set only by a bind result and cleared by unbind; it starts false in each process.
     */
    private boolean bound;

    protected abstract BleController controller();

    public boolean isBound() {
        return bound;
    }

    public void bind(byte[] mac, BleService.ResultCallback callback) {
        controller().send(BleService.CMD_BIND, mac, callback);
    }

    public void unbind(BleService.ResultCallback callback) {
        // Cleared before the frame is sent, so isBound is false even if the write fails.
        bound = false;
        controller().send(BleService.CMD_UNBIND, new byte[0], callback);
    }

    /** Bind states reach PrimaryDeviceManager's listeners. */
    protected void onBindState(int state) {
        for (PrimaryDeviceManager.OnBindListener listener : DeviceManagers.get(PrimaryDeviceManager.class).getListeners()) {
            listener.onBindStateChanged(state);
        }
    }

    public void onFrame(byte[] frame) {
        // A frame needs at least an event byte and a value; anything shorter is dropped.
        if (frame.length < 2) {
            return;
        }
        // Read as a signed byte, so 0xFF arrives as -1.
        int value = frame[1];
        PrimaryDeviceManager manager = DeviceManagers.get(PrimaryDeviceManager.class);
        switch (frame[0]) {
            case BleService.EVT_BIND_STATE:
                onBindState(value);
                break;
            case BleService.EVT_BIND_RESULT:
                // Example: frame 12 00 31 32 33 34 sets bound, adds the device, and passes 0 and
                // "1234" to each listener. A non-zero value clears bound instead.
                bound = value == 0;
                if (bound) {
                    manager.addBoundDevice(controller().type);
                }
                // The pin code is everything after the value byte, decoded as UTF-8; a two-byte
                // frame gives an empty string.
                String pinCode = new String(frame, 2, frame.length - 2, StandardCharsets.UTF_8);
                for (PrimaryDeviceManager.OnBindListener listener : manager.getListeners()) {
                    listener.onBindResult(value, pinCode);
                }
                break;
            case BleService.EVT_OUTBIND_STATE:
                for (PrimaryDeviceManager.OnBindListener listener : manager.getListeners()) {
                    listener.onOutbindStateChanged(value);
                }
                break;
            case BleService.EVT_UNBIND_RESULT:
                for (PrimaryDeviceManager.OnBindListener listener : manager.getListeners()) {
                    listener.onUnbindStateChanged(value);
                }
                break;
            case BleService.EVT_TARGET_STEP:
                DeviceManagers.get(DeviceManager.class).onTargetStepAnswer(value);
                break;
            default:
                break;
        }
    }
}
