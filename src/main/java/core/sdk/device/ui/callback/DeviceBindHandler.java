/*
 * Passes the banner view itself, so the handler knows which view was closed.
 */
package core.sdk.device.ui.callback;

import android.view.View;

/**
 * Implemented by a fragment that hosts the device-bind banner: hears the banner's close button.
 */
public interface DeviceBindHandler {
    void onBindClose(View banner);
}
