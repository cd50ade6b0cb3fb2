/*
 * Holds the type-2 controller as an eager singleton, which joins the controller list when the
 * class loads and passes every notified frame to SecondaryBindProtocol.
 */
package ble;

import ble.secondary.SecondaryBindProtocol;

/**
 * The link to the type-2 band.
 */
public class SecondaryBleController extends BleController {

    private static final SecondaryBleController INSTANCE = new SecondaryBleController();

    private SecondaryBleController() {
        super(2);
    }

    public static SecondaryBleController getInstance() {
        return INSTANCE;
    }

    @Override
    protected void onFrame(byte[] frame) {
        SecondaryBindProtocol.getInstance().onFrame(frame);
    }
}
