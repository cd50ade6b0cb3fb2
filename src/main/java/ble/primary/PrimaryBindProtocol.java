/*
 * Adds the two frames that take a band from another phone. requestUnbind sends the phone's MAC so
 * the band shows a code, then confirmUnbind sends the code the user typed. Both frames go through
 * PrimaryBleController, and the answers arrive as events in onFrame.
 */
package ble.primary;

import ble.BindProtocol;
import ble.BleController;
import ble.BleService;
import ble.PrimaryBleController;

import framework.util.StringUtil;

/**
 * Binding the type-1 band, and taking it from another phone with the code the band shows.
 */
public class PrimaryBindProtocol extends BindProtocol {

    private static final PrimaryBindProtocol INSTANCE = new PrimaryBindProtocol();

    public static PrimaryBindProtocol getInstance() {
        return INSTANCE;
    }

    @Override
    protected BleController controller() {
        return PrimaryBleController.getInstance();
    }

    public void requestUnbind(byte[] mac, BleService.ResultCallback callback) {
        controller().send(BleService.CMD_REQUEST_UNBIND, mac, callback);
    }

    public void confirmUnbind(String code, BleService.ResultCallback callback) {
        controller().send(BleService.CMD_CONFIRM_UNBIND, StringUtil.toBytes(code), callback);
    }
}
