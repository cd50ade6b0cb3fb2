/*
 * Holds the type-3 controller as an eager singleton, which joins the controller list when the
 * class loads and passes every notified frame to TertiaryBindProtocol.
 */
package ble;

import ble.tertiary.TertiaryBindProtocol;

/**
 * The link to the type-3 band.
 */
public class TertiaryBleController extends BleController {

    private static final TertiaryBleController INSTANCE = new TertiaryBleController();

    private TertiaryBleController() {
        super(3);
    }

    public static TertiaryBleController getInstance() {
        return INSTANCE;
    }

    @Override
    protected void onFrame(byte[] frame) {
        TertiaryBindProtocol.getInstance().onFrame(frame);
    }
}
