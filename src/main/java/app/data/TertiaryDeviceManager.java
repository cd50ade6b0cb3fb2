/*
 * Answers whether the type-3 band is bound and linked by asking its protocol and controller
 * singletons; it holds no state of its own.
 */
package app.data;

import ble.TertiaryBleController;
import ble.tertiary.TertiaryBindProtocol;

/**
 * The type-3 device: its link and its binding.
 */
public class TertiaryDeviceManager {

    public boolean isBound() {
        return TertiaryBindProtocol.getInstance().isBound();
    }

    public boolean isConnected() {
        return TertiaryBleController.getInstance().isConnected();
    }
}
