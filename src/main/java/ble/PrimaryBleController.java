/*
 * Holds the type-1 controller as an eager singleton, which joins the controller list when the
 * class loads and passes every notified frame to PrimaryBindProtocol.
 */
package ble;

import ble.primary.PrimaryBindProtocol;

/**
 * The link to the type-1 band.
 */
public class PrimaryBleController extends BleController {

    private static final PrimaryBleController INSTANCE = new PrimaryBleController();

    private PrimaryBleController() {
        super(1);
    }

    public static PrimaryBleController getInstance() {
        return INSTANCE;
    }

    @Override
    protected void onFrame(byte[] frame) {
        PrimaryBindProtocol.getInstance().onFrame(frame);
    }
}
