/*
 * Drives the add-device screen's whole bind flow against a fake Band: asking for Bluetooth,
 * permissions and location, scanning and listing, linking, binding, unbinding a band held by
 * another phone with its four-digit code, timeouts, drops and back. Each test opens a fresh
 * LauncherActivity through open, then steps through private helpers that build on each other: next
 * taps next, tapFoundBand scans and taps the first row, bindUntilRequestSent confirms and accepts
 * the link, and untilPinDialog goes on to the code dialog. Checks read the screen's step field,
 * the latest dialog, and the bytes written to the band.
 */
package app.device.bind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.Band;
import app.LauncherActivity;
import app.LauncherActivityTest;
import app.data.DeviceManagers;
import app.data.PrimaryDeviceManager;

import ble.BleService;

import com.ixtetec.device.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSearchFragmentTest {

    /**
     * Kept so a test can destroy the activity, as backWhileBindingLeavesNoTimeoutBehind does.
     */
    private ActivityController<LauncherActivity> launched;
    private LauncherActivity activity;
    private BluetoothSearchFragment screen;
    /**
     * The band most tests bind; the scan test adds others with different addresses.
     */
    private final Band band = new Band("AA:BB:CC:DD:EE:01", "Band A");

    @Before
    public void setUp() {
        // Every test starts with Bluetooth on, location on and permissions granted; tests that
        // need otherwise change one of these after this step.
        Band.phoneReady();
    }

    private void open(int type) {
        launched = Robolectric.buildActivity(LauncherActivity.class, LauncherActivityTest.intentFor(type)).setup();
        Band.idle();
        activity = launched.get();
        // The screen is found by its class name, the tag it is opened under.
        screen = (BluetoothSearchFragment) activity.getFragmentManager().findFragmentByTag(BluetoothSearchFragment.class.getName());
    }

    /** Taps next, as the user does: taps closer than the listener allows are dropped. */
    private void next() {
        // Advancing the looper clock by a second keeps the tap from being dropped as too close to
        // an earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.binding.nextButton.performClick();
        Band.idle();
    }

    /** Waits for the screen's 3 s refresh to show that many rows. */
    private void awaitRows(int rows) throws InterruptedException {
        // Real sleeps between idles, up to 80 × 100 ms = 8 s; the final assert fails if the count
        // never matched.
        for (int i = 0; i < 80 && screen.foundDevices.size() != rows; i++) {
            Thread.sleep(100);
            Band.idle();
        }
        assertEquals(rows, screen.foundDevices.size());
    }

    /** From the first step to the tap on the band's row. */
    private void tapFoundBand() throws InterruptedException {
        next();
        // -50 is strong enough to be listed, unlike the -80 band in
        // scanShowsRecentStrongBandsStrongestFirst.
        band.advertise(-50);
        awaitRows(1);
        // Taps the root view of the only row.
        screen.foundDevices.get(0).rootView.performClick();
        Band.idle();
    }

    /** From the first step to the bind request written to the band. */
    private void bindUntilRequestSent() throws InterruptedException {
        tapFoundBand();
        // Confirms the dialog that the tap opened, which lets the app connect; acceptLink then
        // answers that connect.
        click(R.id.confirm);
        band.acceptLink();
        // The latest frame written must start with the bind command.
        assertEquals(BleService.CMD_BIND, band.written()[0]);
    }

    private void click(int id) {
        // Looks the id up in the latest dialog, so the button tapped belongs to the dialog shown
        // most recently.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Band.idle();
    }

    private AlertDialog tips(int message) {
        AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
        // Matches the dialog's message against the string resource, so the wrong tip fails here.
        assertEquals(activity.getString(message), shadowOf(tips).getMessage().toString());
        return tips;
    }

    private void confirmTips(int message) {
        // Taps the positive button, the only way the tip's listener is reached.
        tips(message).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Band.idle();
    }

    @Test
    public void nextAsksForBluetoothAndSearchesOnceItIsOn() {
        // Bluetooth starts off, so next must ask to enable it and stay on step 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open(1);
        next();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, screen.step);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The broadcast the platform sends when Bluetooth turns on; the screen must then move to
        // step 1 and start a scan.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Band.idle();
        assertEquals(1, screen.step);
        assertTrue(!shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void refusedPermissionOrLocationLeavesTheScreen() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        open(1);
        next();
        // The answer is delivered by hand, one refusal among grants, and any refusal must finish
        // the activity.
        activity.onRequestPermissionsResult(1, new String[0], new int[]{0, -1, 0});
        assertTrue(activity.isFinishing());

        // Second half of the test: permissions back, location off, on a fresh activity.
        Band.phoneReady();
        shadowOf(activity.getSystemService(android.location.LocationManager.class)).setLocationEnabled(false);
        open(1);
        next();
        // The location prompt is a DialogConfirm, read through its title view; cancelling it must
        // finish the activity.
        assertEquals(activity.getString(R.string.ixtetec_device_location_open_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_title)).getText().toString());
        click(R.id.cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanShowsRecentStrongBandsStrongestFirst() throws InterruptedException {
        open(1);
        next();
        Band weak = new Band("AA:BB:CC:DD:EE:02", "Band B");
        Band far = new Band("AA:BB:CC:DD:EE:03", "Band C");
        // Three bands at -60, -40 and -80: the -80 one must stay off the list, and the others come
        // strongest first, so Band A (-40) sits above Band B (-60).
        weak.advertise(-60);
        band.advertise(-40);
        far.advertise(-80);
        awaitRows(2);
        assertEquals(2, screen.step);
        assertEquals("Band A", screen.foundDevices.get(0).titleView.getText().toString());
        assertEquals("Band B", screen.foundDevices.get(1).titleView.getText().toString());
        // Signal icons follow strength: -40 shows gps_signal_3 and -60 shows gps_signal_2.
        assertEquals(R.drawable.gps_signal_3, shadowOf(screen.foundDevices.get(0).signalView.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.gps_signal_2, shadowOf(screen.foundDevices.get(1).signalView.getDrawable()).getCreatedFromResId());

        for (BleService.ScanRecord record : screen.deviceController.getScanResults()) {
            if (record.bluetoothDevice == band.device) {
                // Moves Band A's scan time 21 s into the past; the next refresh must drop it as
                // too old, leaving only Band B.
                record.scanTime -= 21000;
            }
        }
        awaitRows(1);
        assertEquals("Band B", screen.foundDevices.get(0).titleView.getText().toString());
    }

    @Test
    public void bindSucceedsThenRenamesAndStarts() throws InterruptedException {
        open(1);
        bindUntilRequestSent();
        // Result byte 0 is a successful bind: step 5 follows, and the band becomes the primary
        // manager's current device.
        band.send(BleService.EVT_BIND_RESULT, (byte) 0);
        assertEquals(5, screen.step);
        PrimaryDeviceManager manager = DeviceManagers.get(PrimaryDeviceManager.class);
        assertEquals(band.device.getAddress(), manager.getCurrentDevice().mac);

        // The nickname typed here must be saved when next is tapped, and the flow then goes on to
        // BatFragment.
        screen.binding.nameEdit.setText("我的手环");
        next();
        assertEquals("我的手环", manager.getCurrentDevice().nickname);
        assertNotNull(activity.getFragmentManager().findFragmentByTag(BatFragment.class.getName()));
    }

    @Test
    public void backLeavesAndClearsTheCurrentDevice() {
        open(1);
        // A current device is set first, so the test can see back clear it.
        DeviceManagers.get(PrimaryDeviceManager.class).setCurrentDevice(new app.data.model.BoundDevice());
        screen.binding.head.backView.performClick();
        assertNull(DeviceManagers.get(PrimaryDeviceManager.class).getCurrentDevice());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void silentBandTimesOutAndLateAnswersAreIgnored() throws InterruptedException {
        open(1);
        bindUntilRequestSent();
        // 22 s of looper time pass with no answer from the band, enough for the bind timeout to
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        confirmTips(R.string.ixtetec_bind_timeout);
        assertEquals(4, screen.step);

        Dialog last = ShadowDialog.getLatestDialog();
        // A result that arrives after the timeout must show no new dialog.
        band.send(BleService.EVT_BIND_RESULT, (byte) 1);
        assertEquals(last, ShadowDialog.getLatestDialog());

        // After the timeout, next restarts at the scan step; with the band no longer advertising,
        // no rows show after 1.5 s.
        next();
        assertEquals(1, screen.step);
        Thread.sleep(1500);
        Band.idle();
        assertTrue(screen.foundDevices.isEmpty());
    }

    @Test
    public void backWhileBindingLeavesNoTimeoutBehind() throws InterruptedException {
        open(1);
        bindUntilRequestSent();
        screen.binding.head.backView.performClick();
        // Destroys the activity after back, then runs 22 s of looper time; no timeout dialog may
        // appear from a screen that is gone.
        launched.destroy();
        Dialog last = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dropWhileBindingShowsTheDisconnectDialog() throws InterruptedException {
        open(1);
        bindUntilRequestSent();
        // A disconnect during the bind shows the disconnect tip; the step must not move over the
        // next 22 s, so the timeout was stopped too.
        band.drop();
        confirmTips(R.string.ixtetec_bind_disconnect);
        assertEquals(4, screen.step);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertEquals(4, screen.step);
    }

    @Test
    public void refusedLinkShowsTheConnectFailure() throws InterruptedException {
        open(1);
        tapFoundBand();
        click(R.id.confirm);
        // A disconnect with a non-success status, rather than drop's GATT_SUCCESS, is the failed
        // link here.
        shadowOf(band.device).simulateGattConnectionChange(133, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
        Band.idle();
        confirmTips(R.string.ixtetec_bind_connect_fail);
        assertEquals(4, screen.step);
    }

    @Test
    public void offlineTapShowsTheNetworkTipAndConnectsNothing() throws InterruptedException {
        open(1);
        // No active network: tapping the band must show the network tip and open no GATT link.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        tapFoundBand();
        tips(R.string.ixtetec_network_err_content);
        assertTrue(shadowOf(band.device).getBluetoothGatts().isEmpty());
    }

    /** From the first step to the PIN dialog of a band bound to another phone. */
    private Dialog untilPinDialog() throws InterruptedException {
        open(1);
        bindUntilRequestSent();
        // After bind state 3 the app shows a confirm dialog; confirming must write the unbind
        // request, and the band's outbind state 0 then brings up the PIN dialog.
        band.send(BleService.EVT_BIND_STATE, (byte) 3);
        click(R.id.confirm);
        assertEquals(BleService.CMD_REQUEST_UNBIND, band.written()[0]);
        band.send(BleService.EVT_OUTBIND_STATE, (byte) 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void bandOfAnotherPhoneIsUnboundWithItsCode() throws InterruptedException {
        Dialog pin = untilPinDialog();
        android.widget.EditText first = pin.findViewById(R.id.edit_1);
        android.widget.EditText second = pin.findViewById(R.id.edit_2);
        // Typing a digit moves focus to the next box, and delete in an empty box moves back and
        // clears the previous one.
        first.setText("9");
        assertTrue(second.hasFocus());
        second.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
        assertTrue(first.hasFocus());
        assertEquals("", first.getText().toString());
        first.setText("1");
        second.setText("2");
        ((TextView) pin.findViewById(R.id.edit_3)).setText("3");
        ((TextView) pin.findViewById(R.id.edit_4)).setText("4");
        click(R.id.confirm);
        // The code goes out as one byte per digit value after the command: digits 1, 2, 3, 4 give
        // {CMD_CONFIRM_UNBIND, 1, 2, 3, 4}.
        assertArrayEquals(new byte[]{BleService.CMD_CONFIRM_UNBIND, 1, 2, 3, 4}, band.written());

        // Unbind result 0 makes the app send the bind request again, and a successful bind then
        // reaches step 5.
        band.send(BleService.EVT_UNBIND_RESULT, (byte) 0);
        assertEquals(BleService.CMD_BIND, band.written()[0]);
        band.send(BleService.EVT_BIND_RESULT, (byte) 0);
        assertEquals(5, screen.step);
    }

    @Test
    public void refusedCodeEndsInFail() throws InterruptedException {
        Dialog pin = untilPinDialog();
        for (int id : new int[]{R.id.edit_1, R.id.edit_2, R.id.edit_3, R.id.edit_4}) {
            ((TextView) pin.findViewById(id)).setText("5");
        }
        click(R.id.confirm);
        // Unbind result 1 is refused: the fail tip shows and the screen stays at step 4.
        band.send(BleService.EVT_UNBIND_RESULT, (byte) 1);
        confirmTips(R.string.ixtetec_outbind_fail);
        assertEquals(4, screen.step);
    }

    @Test
    public void secondaryBandsLowBatteryGoesBackToSearching() throws InterruptedException {
        // Type 2 opens the secondary band flow; bind state 2 there must show the low-battery tip
        // and go back to searching at step 1.
        open(2);
        bindUntilRequestSent();
        band.send(BleService.EVT_BIND_STATE, (byte) 2);
        confirmTips(R.string.ixtetec_bind_power_low);
        assertEquals(1, screen.step);
    }
}
