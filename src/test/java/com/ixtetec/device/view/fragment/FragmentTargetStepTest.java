/*
 * Drives the target-step screen against a simulated band: the wheel opens on the saved target, and
 * a scroll plus the header's confirm button send a new target to the band. Only a zero reply from
 * the band saves that target and closes the screen; any other reply, or no connection at all,
 * shows the operation-failed toast and leaves the screen open. open starts the launcher on the
 * fragment and lets the main looper run. linkedBand connects a band, and confirm presses the
 * button and then runs Band.idle. A test links the band before confirming whenever it checks what
 * was written.
 */
package com.ixtetec.device.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import app.Band;
import app.LauncherActivity;
import app.LauncherActivityTest;
import app.data.DeviceManagers;

import ble.BleService;
import ble.PrimaryBleController;

import com.ixtetec.device.R;

import core.sdk.device.manager.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FragmentTargetStepTest {

    private LauncherActivity activity;
    private FragmentTargetStep screen;

    private void open() {
        activity = LauncherActivityTest.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("fragment", FragmentTargetStep.class.getName()));
        screen = (FragmentTargetStep) activity.getFragmentManager().findFragmentByTag(FragmentTargetStep.class.getName());
        // Runs the main looper for 400 ms, so work the opening posted or delayed has run before
        // the test reads the wheel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private Band linkedBand() {
        Band.phoneReady();
        Band band = new Band("AA:BB:CC:DD:EE:09", "Band");
        // Connects the primary controller through a fresh scan record for the band's device, at
        // -50 signal strength and stamped now, before the band accepts the link.
        PrimaryBleController.getInstance().connect(new BleService.ScanRecord(band.device, -50, System.currentTimeMillis()));
        band.acceptLink();
        return band;
    }

    private void confirm() {
        // Clicks every TextView in the header whose text is the confirm string, then runs
        // Band.idle before the caller reads what was written.
        for (int i = 0; i < screen.head.getChildCount(); i++) {
            View child = screen.head.getChildAt(i);
            if (child instanceof android.widget.TextView && activity.getString(R.string.ixtetec_confirm).equals(((android.widget.TextView) child).getText().toString())) {
                child.performClick();
            }
        }
        Band.idle();
    }

    @Test
    public void pickedTargetIsSentAndSavedWhenTheBandTakesIt() {
        Band band = linkedBand();
        DeviceManagers.get(DeviceManager.class).getSettings().targetStep = 8000;
        open();
        LinearLayout rows = (LinearLayout) screen.wheelView.getChildAt(0);
        assertEquals(49, rows.getChildCount());
        assertEquals(8000, screen.wheelView.getSelectionItem().value);
        assertEquals(activity.getString(R.string.ixtetec_sport_target_lasttime), screen.wheelView.getSelectionItem().subtitle);

        // The scroll is absolute: a scrollY of ten row heights puts row 10 in the middle. The stub
        // wheel's onScrollChanged selects that row, and the screen shows it as 12,000 with a
        // thousands separator.
        screen.wheelView.scrollTo(0, 10 * rows.getChildAt(0).getHeight());
        assertEquals("12,000", screen.stepNumView.getText().toString());
        confirm();
        assertEquals(BleService.CMD_TARGET_STEP, band.written()[0]);
        // The frame is the command byte followed by the target as a four-byte int from offset 1,
        // read in ByteBuffer's default big-endian order.
        assertEquals(12000, ByteBuffer.wrap(band.written(), 1, 4).getInt());

        // A zero status byte is the accepted case. The activity finishes, the setting becomes
        // 12000, and reopening the screen shows that the wheel starts from the saved value.
        band.send(BleService.EVT_TARGET_STEP, (byte) 0);
        assertTrue(activity.isFinishing());
        assertEquals(12000, DeviceManagers.get(DeviceManager.class).getSettings().targetStep);
        open();
        assertEquals(12000, screen.wheelView.getSelectionItem().value);
    }

    @Test
    public void otherAnswersShowTheToastAndKeepTheScreen() {
        open();
        // With the controller disconnected, confirming alone has to produce the failure toast.
        PrimaryBleController.getInstance().disconnect();
        confirm();
        assertEquals(activity.getString(R.string.ixtetec_oper_fail), ShadowToast.getTextOfLatestToast());

        Band band = linkedBand();
        // Clears the first toast, so the next assertion can only pass on a toast raised by the
        // band's reply.
        ShadowToast.reset();
        confirm();
        // A non-zero status (here 1) counts as a failure: the same toast appears and the activity
        // does not finish.
        band.send(BleService.EVT_TARGET_STEP, (byte) 1);
        assertEquals(activity.getString(R.string.ixtetec_oper_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
