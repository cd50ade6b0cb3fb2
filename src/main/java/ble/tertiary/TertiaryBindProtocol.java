/*
 * Adds nothing to the shared protocol but its controller, so all type-3 events reach
 * PrimaryDeviceManager's listeners.
 */
package ble.tertiary;

import ble.BindProtocol;
import ble.BleController;
import ble.TertiaryBleController;

/**
 * Binding the type-3 band.
 */
public class TertiaryBindProtocol extends BindProtocol {

    private static final TertiaryBindProtocol INSTANCE = new TertiaryBindProtocol();

    public static TertiaryBindProtocol getInstance() {
        return INSTANCE;
    }

    @Override
    protected BleController controller() {
        return TertiaryBleController.getInstance();
    }
}
