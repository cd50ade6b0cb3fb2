/*
 * The type-2 protocol sends the same frames and reads the same results as the shared protocol,
 * except that bind-state events reach SecondaryDeviceManager's listeners as connect states. Bind
 * results and the other events still go to PrimaryDeviceManager.
 */
package ble.secondary;

import app.data.DeviceManagers;
import app.data.SecondaryDeviceManager;

import ble.BindProtocol;
import ble.BleController;
import ble.SecondaryBleController;

/**
 * Binding the type-2 band, whose bind states reach SecondaryDeviceManager's listeners.
 */
public class SecondaryBindProtocol extends BindProtocol {

    private static final SecondaryBindProtocol INSTANCE = new SecondaryBindProtocol();

    public static SecondaryBindProtocol getInstance() {
        return INSTANCE;
    }

    @Override
    protected BleController controller() {
        return SecondaryBleController.getInstance();
    }

    @Override
    protected void onBindState(int state) {
        for (SecondaryDeviceManager.OnBindStateListener listener : DeviceManagers.get(SecondaryDeviceManager.class).getListeners()) {
            listener.onConnectStateChanged(state);
        }
    }
}
