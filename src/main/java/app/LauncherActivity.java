/*
 * Opens the first screen when the activity starts. It gives the Bluetooth controllers the
 * application context, then builds a BaseFragment by reflection from the class name in the
 * intent's "fragment" extra and opens it with the intent's extras as its arguments.
 */
package app;

import android.os.Bundle;

import app.device.bind.BluetoothSearchFragment;

import ble.BleController;

import framework.base.activity.BaseActivity;
import framework.base.fragment.BaseFragment;

/**
 * Starts the app: opens the screen that the intent's "fragment" extra names (a BaseFragment class
 * name; none: the add-device screen), with the intent's extras as its arguments.
 */
public class LauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BleController.init(getApplicationContext());
        // Skipped when restoring from saved state, so the screen is built only on a fresh start.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra("fragment");
            try {
                // The class needs a no-argument constructor that can be called from here. A
                // missing class, a missing or inaccessible constructor, or a constructor that
                // throws all end in the catch.
                BaseFragment fragment = (BaseFragment) Class.forName(name == null ? BluetoothSearchFragment.class.getName() : name).getDeclaredConstructor().newInstance();
                fragment.setArguments(getIntent().getExtras());
                open(fragment, false);
            } catch (ReflectiveOperationException e) {
                // The bad name becomes the message, so the crash shows which extra failed; a null
                // message means the default class itself failed.
                throw new IllegalArgumentException(name, e);
            }
        }
    }
}
