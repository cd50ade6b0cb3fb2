/*
 * isEnabled reads the adapter's state and returns false on a phone without an adapter;
 * requestEnable opens the system prompt to turn Bluetooth on.
 */
package ble.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

public final class BluetoothUtil {

    private BluetoothUtil() {
    }

    public static boolean isEnabled(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the user to turn Bluetooth on; the change comes as ACTION_STATE_CHANGED. */
    public static void requestEnable(Activity activity) {
        // Started without a request code, so the answer arrives only as the broadcast that
        // BleController.init listens for.
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }
}
