/*
 * Holds a permission list chosen once by API level: from level S, Bluetooth scan and connect plus
 * fine location; below it, fine location only. requestPermissions stores one pending callback in a
 * static field and asks with request code 1. BaseActivity passes every permission answer to
 * onRequestPermissionsResult, which hands the callback one boolean per answer and then clears it.
 * Only one request can wait at a time: a second request replaces the first callback.
 */
package framework.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The runtime permissions that scanning for and binding a band need, and the location service.
 * The boolean that callers pass has no meaning here; it stays for them.
 */
public final class PermissionUtil {

    public interface PermissionCallback {
        void onResult(boolean[] results);
    }

    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    private static PermissionCallback pendingCallback;

    private PermissionUtil() {
    }

    public static boolean hasPermissions(Context context, boolean unused) {
        for (String permission : PERMISSIONS) {
            // Stops at the first permission not granted; all must be granted for true.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions; the activity hands the answer to onRequestPermissionsResult, which
     * tells the callback whether each was granted.
     */
    public static void requestPermissions(Activity activity, PermissionCallback callback, boolean unused) {
        pendingCallback = callback;
        activity.requestPermissions(PERMISSIONS, 1);
    }

    public static void onRequestPermissionsResult(int[] grantResults) {
        PermissionCallback callback = pendingCallback;
        // Cleared before the call, so a callback that asks again keeps its new pending callback,
        // and a repeated answer finds none.
        pendingCallback = null;
        if (callback != null) {
            boolean[] results = new boolean[grantResults.length];
            // results follows grantResults' order, which is PERMISSIONS' order: from level S, {0,
            // -1, 0} gives {true, false, true}, meaning the second permission, connect, was
            // refused.
            for (int i = 0; i < grantResults.length; i++) {
                results[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            callback.onResult(results);
        }
    }

    public static boolean isLocationEnabled(Context context) {
        return context.getSystemService(LocationManager.class).isLocationEnabled();
    }

    public static void openLocationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
