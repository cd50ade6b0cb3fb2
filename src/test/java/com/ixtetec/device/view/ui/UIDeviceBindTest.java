/*
 * Checks the device-bind banner on a started launcher activity. A bound state hides it, and an
 * unbound state shows it with the Bluetooth-closed text. Its close view hands the banner itself to
 * the host's DeviceBindHandler. Host is a bare BaseFragment that only records what onBindClose
 * received.
 */
package com.ixtetec.device.view.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import app.LauncherActivity;
import app.LauncherActivityTest;

import com.ixtetec.device.R;

import core.sdk.device.ui.callback.DeviceBindHandler;

import framework.base.fragment.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIDeviceBindTest {

    public static class Host extends BaseFragment implements DeviceBindHandler {
        View closed;

        @Override
        public void onBindClose(View banner) {
            closed = banner;
        }
    }

    @Test
    public void bannerFollowsTheBindStateAndCloseReachesTheHost() {
        LauncherActivity activity = LauncherActivityTest.start(LauncherActivityTest.intentFor(1));
        Host host = new Host();
        UIDeviceBind banner = new UIDeviceBind(activity, host, false);

        banner.setBindState(true);
        // The banner is hidden while bound, yet its text is still set to ixtetec_click_bind1.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(activity.getString(R.string.ixtetec_click_bind1), banner.bindText.getText().toString());
        banner.setBindState(false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(activity.getString(R.string.ixtetec_bluetooth_close1), banner.bindText.getText().toString());

        banner.closeView.performClick();
        // assertSame rather than assertEquals, because the host must receive the very banner
        // instance that was clicked.
        assertSame(banner, host.closed);
    }
}
