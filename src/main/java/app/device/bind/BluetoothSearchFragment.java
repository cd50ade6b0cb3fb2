/*
 * Runs a step-by-step screen for adding a Bluetooth device. It scans over BLE and lists nearby
 * devices, then connects to the one the user picks and runs a bind exchange with 20-second
 * countdowns. When the device reports state 3 (on the secondary manager's listener, or on the
 * primary one), the code offers a retry or moves into an unbind-by-PIN flow before binding again.
 * The step index, 0 to 5, selects which of six step layouts is visible and how the next button
 * looks. setStep is the single place that changes that index, and it may itself start scanning. A
 * Timer thread copies and sorts scan results every three seconds and posts them to a main-looper
 * Handler, which rebuilds the device rows. Listeners registered in initViews report connect, bind,
 * outbind and unbind outcomes; each replaces the one shared dialog field and moves the step on,
 * and onDestroyView removes them.
 */
package app.device.bind;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import app.data.DeviceManagers;
import app.data.PrimaryDeviceManager;
import app.data.SecondaryDeviceManager;
import app.data.TertiaryDeviceManager;
import app.data.model.BoundDevice;
import app.data.model.DeviceInfo;
import app.data.model.DeviceRecord;
import app.device.widget.OnDebounceClickListener;

import ble.BleController;
import ble.BleService;
import ble.PrimaryBleController;
import ble.SecondaryBleController;
import ble.TertiaryBleController;
import ble.primary.PrimaryBindProtocol;
import ble.secondary.SecondaryBindProtocol;
import ble.tertiary.TertiaryBindProtocol;
import ble.util.BluetoothUtil;

import com.bumptech.glide.Glide;
import com.ixtetec.device.R;
import com.ixtetec.device.databinding.IxtetecFragmentBluetoothSearchBinding;
import com.ixtetec.device.dialog.DialogConfirm;
import com.ixtetec.device.dialog.DialogTips;
import com.ixtetec.device.view.ui.UIDeviceFind;
import com.ixtetec.framework.view.UIHead;

import framework.base.fragment.BaseFragment;
import framework.image.ImageLoader;
import framework.util.LoadingUtil;
import framework.util.NetworkUtil;
import framework.util.PermissionUtil;
import framework.util.StringUtil;
import framework.util.ToastUtil;
import framework.widget.click.OnSafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BluetoothSearchFragment extends BaseFragment {
    /**
     * Step values double as indexes into stepViews, stepTexts and stepIcons, so their order must
     * match the order of stepLayout1 to stepLayout6 added in initViews.
     */
    private static final int STEP_INIT = 0;
    private static final int STEP_SEARCHING = 1;
    private static final int STEP_FOUND = 2;
    private static final int STEP_BINDING = 3;
    private static final int STEP_FAIL = 4;
    private static final int STEP_SUCCESS = 5;

    /**
     * Set in onCreateView before initViews runs; all view access in this class goes through it.
     */
    public IxtetecFragmentBluetoothSearchBinding binding;

    /**
     * Rows currently shown in binding.deviceList, kept in the same order. Row i shows the i-th
     * strongest scan record that passed the filter in ScanResultUpdater.
     */
    public ArrayList<UIDeviceFind> foundDevices = new ArrayList<>();
    /**
     * Null when no periodic refresh is running. startScan cancels any existing timer before
     * creating a new one, so only one refresh schedule is live at a time.
     */
    public java.util.Timer scanTimer = null;
    /**
     * The one dialog this screen tracks. Flows dismiss the current one before assigning a new one,
     * and dialog callbacks set it back to null when they close it.
     */
    public Dialog dialog = null;
    /**
     * Chosen from deviceData.type in onCreateView (1, 2 or 3). It stays null for any other type or
     * when no arguments were passed, and the null-checked calls then skip the controller.
     */
    public BleController deviceController = null;

    /**
     * Set only by the header back button. The asynchronous error callbacks in startUnbind,
     * requestOutbindCode and requestBindCode check it so they do not open dialogs after the user
     * has left.
     */
    public boolean destroyed = false;
    /**
     * Becomes true the first time setStep enters searching or found, and is cleared by
     * cancelBinding once a device is chosen. onResume and onPause restart or stop scanning only
     * while it is true, and onDisconnected reports drops only while it is false.
     */
    public boolean scanRequested = false;
    /**
     * True from requestBindCode until a result, failure or timeout clears it. Failure dialogs
     * appear only while it is set, and onBindResult ignores results that arrive once it is
     * cleared.
     */
    public boolean bindPending = false;
    /**
     * Same role as bindPending, but for the outbind request started by requestOutbindCode.
     */
    public boolean outbindPending = false;
    /**
     * Stays true until the user presses next at STEP_INIT. Until then, Bluetooth being switched on
     * does not move the screen into searching.
     */
    public boolean waitingForNext = true;

    /**
     * Seconds left before a bind is treated as timed out. requestBindCode sets it to 20 and
     * BindTimeoutTask lowers it by one per run.
     */
    public int bindCountdown = 0;
    public int outbindCountdown = 0;
    /**
     * -1 matches no step, so the first setStep(STEP_INIT) is not dropped by the equality check at
     * the top of setStep.
     */
    public int step = -1;

    /**
     * Read from the "DeviceData" argument. Its type selects the controller, the bind protocol and
     * the manager used to confirm a bind.
     */
    public DeviceInfo deviceData;
    /**
     * Kept so that ensureLocationEnabled does not stack a second location prompt on top of one
     * already showing.
     */
    public AlertDialog locationDialog;

    // 绑定超时任务
    public final Runnable bindTimeoutTask = new BindTimeoutTask(this);
    // 解绑超时任务
    public final Runnable outbindTimeoutTask = new OutbindTimeoutTask(this);

    /**
     * Filled in initViews with six entries each and indexed by step number inside setStep.
     */
    public final List<View> stepViews = new ArrayList<>();
    public final List<TextView> stepTexts = new ArrayList<>();
    public final List<ImageView> stepIcons = new ArrayList<>();

    /**
     * Bound to the main looper, so the countdown tasks and scan-list updates run on the UI thread
     * even though ScanTask runs on a Timer thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.ixtetec_fragment_bluetooth_search, container, false);
        super.rootView = binding.getRoot();

        // With no arguments, deviceData and deviceController both stay null. The view still
        // builds, but the type-dependent bind and connect branches do nothing.
        if (getArguments() != null) {
            deviceData = (DeviceInfo) getArguments().getSerializable("DeviceData");
            if (deviceData != null) {
                // Types 1, 2 and 3 pick the primary, secondary and tertiary controller singletons.
                if (deviceData.type == 1) {
                    deviceController = PrimaryBleController.getInstance();
                } else if (deviceData.type == 2) {
                    deviceController = SecondaryBleController.getInstance();
                } else if (deviceData.type == 3) {
                    deviceController = TertiaryBleController.getInstance();
                }
            }
        }
        // Must run after the controller is chosen, because initViews registers deviceListener on
        // it.
        initViews();
        return super.rootView;
    }

    /**
     * 绑定成功
     */
    public void onBindSuccess() {
        // Moving to STEP_SUCCESS shows the sixth layout and relabels the next button; pressing it
        // then saves any new name and opens BatFragment.
        LoadingUtil.showTip(activity.getResources().getString(R.string.ixtetec_bind_success));
        setStep(STEP_SUCCESS);
    }
    /**
     * 显示解绑确认
     */
    public void showOutbindConfirm() {
        // Closes any earlier dialog, such as a bind failure tip, so that only this confirmation is
        // tracked.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = DialogConfirm.showWithButtons(activity,
                R.string.ixtetec_outbind_title,
                R.string.ixtetec_outbind_content,
                R.string.ixtetec_outbind_confirm,
                R.string.ixtetec_outbind_cancel,
                -1, new DialogConfirm.OnResultListener() {
                    @Override
                    public void onConfirm() {
                        dialog = null;
                        // Asks the device for an outbind code; the result arrives through
                        // requestOutbindCode's callback, and then through onOutbindStateChanged or
                        // the timeout task.
                        requestOutbindCode();
                    }

                    @Override
                    public void onCancel() {
                        dialog = null;
                        // Declining disconnects and goes back to searching. cancelBinding cleared
                        // scanRequested when the device was chosen, so setStep starts a fresh
                        // scan.
                        if (deviceController != null) {
                            deviceController.disconnect();
                        }
                        setStep(STEP_SEARCHING);
                    }
                });
    }


    public boolean hideKeyboard(View view){
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Returns whatever the input method manager reports, and false when that system
            // service is unavailable.
            return inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return false;
    }
    /**
     *   启动扫描
     */
    public void startScan() {
        // 动态申请权限
        if (!PermissionUtil.hasPermissions(activity, false)) {
            // Any denied permission leaves the screen. When all are granted, startScan runs again
            // and repeats the permission and location checks.
            PermissionUtil.requestPermissions(activity, new PermissionUtil.PermissionCallback() {
                @Override
                public void onResult(boolean[] results) {
                    for (boolean result : results) {
                        if (!result) {
                            //权限申请被拒绝，退出界面
                            back();
                            return;
                        }
                    }
                    startScan();
                }
            }, false);
            return;
        }

        // 检测定位状态
        if (!PermissionUtil.isLocationEnabled(activity)) {
            // Shows the location prompt and returns without scanning. scanRequested is already
            // true when setStep led here, so onResume calls startScan again after the user comes
            // back from settings.
            ensureLocationEnabled();
            return;
        }

        // Clears the controller's cached records so that devices from an earlier scan are not
        // relisted.
        resetScanResults();

        // Removes rows from the end so that foundDevices and the list layout stay index-aligned
        // while both shrink to empty.
        while (!foundDevices.isEmpty()) {
            UIDeviceFind ui = foundDevices.remove(foundDevices.size() - 1);
            if (ui != null) {
                binding.deviceList.removeView(ui);
            }
        }

        // With the rows gone, FOUND no longer applies, and setStep(STEP_SEARCHING) stays in
        // searching because the list is now empty.
        if (step == STEP_FOUND) {
            setStep(STEP_SEARCHING);
        }

        if(deviceController != null) {

            deviceController.startScan(999999999L);
        }
        // Replaces any running refresh so that two timers never post updates at once.
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        scanTimer = new java.util.Timer();
        // The first refresh runs after one second, then one runs every three seconds on the
        // Timer's own thread.
        scanTimer.schedule(new ScanTask(), 1000, 3000);
    }

    /*
     *   停止扫描
     */
    public void stopScan() {
        // Stops both the controller scan and the refresh timer but leaves scanRequested set, so
        // onResume can start scanning again.
        releaseScanner();
        if(deviceController != null) {

            deviceController.stopScan();
        }

        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /*
     *   停止扫描并清除扫描请求
     */
    public void cancelBinding() {
        // Clearing scanRequested keeps onResume from restarting the scan during binding, and lets
        // onDisconnected report a lost connection.
        stopScan();
        scanRequested = false;
    }

    // 退出前清除当前设备
    @Override
    public void exit(boolean inclusive, String tag) {
        // Clears the primary manager's current device whatever deviceData.type is, before the base
        // class leaves the screen.
        DeviceManagers.get(PrimaryDeviceManager.class).setCurrentDevice(null);
        super.exit(inclusive, tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes scanning only if a search was requested and cancelBinding has not cleared that
        // request.
        if (scanRequested) {
            startScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanRequested) {
            stopScan();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the three listeners added in initViews, and the pending bind and unbind
        // countdowns. Any listener added there needs removing here.
        releaseScanner();
        handler.removeCallbacks(bindTimeoutTask);
        handler.removeCallbacks(outbindTimeoutTask);
        if (deviceController != null) {
            deviceController.stopScan();
            deviceController.removeListener(deviceListener);
        }
        DeviceManagers.get(PrimaryDeviceManager.class).removeListener(bindStateListener);
        DeviceManagers.get(SecondaryDeviceManager.class).removeListener(connectListener);
        super.onDestroyView();
    }

    /**
     * 设备绑定超时任务
     */
    private static class BindTimeoutTask implements Runnable {

        private final BluetoothSearchFragment fragment;

        public BindTimeoutTask(BluetoothSearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Each run either ticks once and reposts itself one second later, or ends the
            // countdown at zero. From 20, runs show 19, 18 … 0, and the 21st run, about 21 seconds
            // after posting, handles the timeout.
            if (fragment.bindCountdown <= 0) {
                LoadingUtil.dismiss();
                // Drops any other queued copy of this task so that the countdown cannot fire
                // twice.
                fragment.handler.removeCallbacks(fragment.bindTimeoutTask);
                // A result or failure that arrived earlier has already cleared bindPending, so the
                // timeout dialog only appears when nothing answered.
                if (fragment.bindPending) {
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                        fragment.dialog = null;
                    }
                    fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_timeout, -1, new DialogTips.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            fragment.dialog = null;
                            if (fragment.deviceController != null) {
                                fragment.deviceController.disconnect();
                            }
                            fragment.setStep(STEP_FAIL);
                        }
                    });
                }
                // Cleared in both branches so that a late onBindResult is ignored.
                fragment.bindPending = false;
            } else {
                fragment.bindCountdown--;
                // The format string receives the remaining seconds, so the loading tip counts down
                // once per second.
                LoadingUtil.update(String.format(fragment.activity.getResources().getString(R.string.ixtetec_bind_countdown), fragment.bindCountdown));
                fragment.handler.postDelayed(fragment.bindTimeoutTask, 1000);
            }
        }
    }

    /**
     * 设备解绑超时任务
     */
    private static class OutbindTimeoutTask implements Runnable {

        private final BluetoothSearchFragment fragment;

        public OutbindTimeoutTask(BluetoothSearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Same countdown as BindTimeoutTask, driven by outbindCountdown and outbindPending for
            // the outbind request.
            if (fragment.outbindCountdown <= 0) {
                LoadingUtil.dismiss();
                fragment.handler.removeCallbacks(fragment.outbindTimeoutTask);
                if (fragment.outbindPending) {
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                        fragment.dialog = null;
                    }

                    fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_outbind_title, R.string.ixtetec_outbind_timeout, -1, new DialogTips.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            fragment.dialog = null;
                            if (fragment.deviceController != null) {
                                fragment.deviceController.disconnect();
                            }
                            fragment.setStep(STEP_FAIL);
                        }
                    });
                }
                fragment.outbindPending = false;
            } else {
                fragment.outbindCountdown--;
                LoadingUtil.update(String.format(fragment.activity.getResources().getString(R.string.ixtetec_outbind_countdown), fragment.outbindCountdown));
                fragment.handler.postDelayed(fragment.outbindTimeoutTask, 1000);
            }
        }
    }


    public final void initViews() {
        binding.head.setTitle("添加设备");
        binding.head.setOnHeadListener(headListener);
        // Steps that wait on user action advance through this button; see nextClickListener for
        // what each step does on a press.
        binding.nextButton.setOnClickListener(nextClickListener);

        Glide.with(activity).load(R.drawable.ixtetec_icon_ble_search).into(binding.searchImage);
        if(deviceData != null) {
            ImageLoader.load(binding.deviceImage, deviceData.iconUrl);
            binding.titleText.setText(String.format(Locale.getDefault(), "添加%s", deviceData.name));
        }

        stepViews.add(binding.stepLayout1);
        stepViews.add(binding.stepLayout2);
        stepViews.add(binding.stepLayout3);
        stepViews.add(binding.stepLayout4);
        stepViews.add(binding.stepLayout5);
        stepViews.add(binding.stepLayout6);

        stepTexts.add(binding.stepText1);
        stepTexts.add(binding.stepText2);
        stepTexts.add(binding.stepText3);
        stepTexts.add(binding.stepText4);
        stepTexts.add(binding.stepText5);
        stepTexts.add(binding.stepText6);

        stepIcons.add(binding.stepIcon1);
        stepIcons.add(binding.stepIcon2);
        stepIcons.add(binding.stepIcon3);
        stepIcons.add(binding.stepIcon4);
        stepIcons.add(binding.stepIcon5);
        stepIcons.add(binding.stepIcon6);

        // Stops any scan left running on the shared controller singleton before this screen starts
        // its own.
        if (deviceController != null) {

            deviceController.stopScan();
        }

        // All three listeners are registered under this class's name and must be removed in
        // onDestroyView.
        DeviceManagers.get(PrimaryDeviceManager.class).addListener(bindStateListener, BluetoothSearchFragment.class.getName());
        DeviceManagers.get(SecondaryDeviceManager.class).addListener(connectListener, BluetoothSearchFragment.class.getName());
        if (deviceController != null) {

            deviceController.addListener(deviceListener, BluetoothSearchFragment.class.getName());
        }

        // Moves from -1 to STEP_INIT, which shows the first layout without scanning, because only
        // searching and found start a scan.
        setStep(STEP_INIT);
    }

    /**
     *   设置搜索阶段
     *  @param  step  阶段
     */
    public final void setStep(int step) {
        // Re-entering the current step does nothing. That includes starting a scan, so a repeated
        // setStep(STEP_SEARCHING) is harmless.
        if (this.step == step) {
            return;
        }

        // The first entry into searching or found starts a scan and marks it requested. Later
        // entries skip this until cancelBinding clears the flag.
        if ((step == STEP_SEARCHING || step == STEP_FOUND) && !scanRequested) {
            scanRequested = true;
            startScan();
        }

        // Searching and found redirect to each other based on whether any rows are listed. For
        // example, a retry from FAIL calls startScan first, which empties the rows, so the screen
        // stays in SEARCHING.
        if (step == STEP_SEARCHING && !foundDevices.isEmpty()) {
            setStep(STEP_FOUND);
            return;
        }

        if (step == STEP_FOUND && foundDevices.isEmpty()) {
            setStep(STEP_SEARCHING);
            return;
        }

        this.step = step;

        // For step 3 (binding): layouts 0 to 2 are hidden and their icons show the success mark,
        // layout 3 is shown with highlighted text, and layouts 4 and 5 are hidden with dimmed
        // text.
        for (int i = 0; i < stepViews.size(); i++) {
            if (i == this.step) {
                stepViews.get(i).setVisibility(View.VISIBLE);
            } else {
                stepViews.get(i).setVisibility(View.GONE);
            }

            if (i < this.step) {
                stepIcons.get(i).setVisibility(View.VISIBLE);
                stepIcons.get(i).setImageResource(R.drawable.ixtetec_bind_suc);
            } else if (i == this.step) {
                // The fail step shows the error icon instead of highlighting its text; the steps
                // before it still get success marks.
                if (i == STEP_FAIL) {
                    stepIcons.get(i).setVisibility(View.VISIBLE);
                    stepIcons.get(i).setImageResource(R.drawable.ixtetec_bind_err);
                } else {
                    stepIcons.get(i).setVisibility(View.INVISIBLE);
                    stepTexts.get(i).setBackground(ContextCompat.getDrawable(activity, R.drawable.ixtetec_shape_style_10));
                    stepTexts.get(i).setTextColor(ContextCompat.getColor(activity, R.color.white));
                }
            } else {
                stepIcons.get(i).setVisibility(View.INVISIBLE);
                stepTexts.get(i).setBackground(ContextCompat.getDrawable(activity, R.drawable.ixtetec_shape_text_light_10));
                stepTexts.get(i).setTextColor(ContextCompat.getColor(activity, R.color.text_light));
            }
        }

        // Hidden while searching or binding, because progress there comes from scan results or
        // device callbacks rather than a press.
        if (this.step == STEP_SEARCHING || this.step == STEP_BINDING) {
            binding.nextButton.setVisibility(View.INVISIBLE);
        } else {
            binding.nextButton.setVisibility(View.VISIBLE);
            if (this.step == STEP_FAIL) {
                binding.nextButton.setText("按步骤重试");
            } else if (this.step == STEP_SUCCESS) {
                binding.nextButton.setText("开始体验");
            } else {
                binding.nextButton.setText("下一步");
            }
        }
    }

    /**
     * Cancels only the refresh timer; the controller scan keeps running unless stopScan is called.
     */
    public final void releaseScanner() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    public final void resetScanResults() {
        if (deviceController != null) {
            // Clears the controller's result list in place. ScanTask copies from this same list,
            // so cleared records stop appearing at the next refresh.
            deviceController.getScanResults().clear();
        }
    }

    /**
     *   检测蓝牙开启
     *  @return  boolean
     */
    public final boolean ensureBluetoothEnabled() {
        // Returns true when Bluetooth is on, so the caller may advance.
        if (BluetoothUtil.isEnabled(activity)) {
            return true;
        }

        // Requests Bluetooth, then drops back to INIT and returns false. When Bluetooth turns on,
        // onBluetoothToggled moves to searching if next was already pressed.
        BluetoothUtil.requestEnable(activity);
        setStep(STEP_INIT);
        return false;
    }

    /**
     *   检测定位服务开启
     *  @return  boolean
     */
    public final boolean ensureLocationEnabled() {
        // Returns true only when location is already on. Otherwise it returns false after showing
        // a prompt, or when one is already open.
        if (PermissionUtil.isLocationEnabled(activity)) {
            return true;
        }

        // A prompt already on screen is left alone so that repeated scan attempts do not stack
        // dialogs.
        if (locationDialog != null && locationDialog.isShowing()) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The confirm view is built with a null listener, and LocationConfirmListener is attached
        // after the dialog is created.
        DialogConfirm dv = new DialogConfirm(activity, this,
                activity.getResources().getString(R.string.ixtetec_device_location_open_title),
                activity.getResources().getString(R.string.ixtetec_device_location_open_content), null);
        builder.setView(dv);
        locationDialog = builder.create();
        // Outside touches are ignored, so the user must pick settings or leave.
        locationDialog.setCanceledOnTouchOutside(false);
        locationDialog.getWindow().setGravity(Gravity.BOTTOM);
        locationDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        locationDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        dv.setOnResultListener(new LocationConfirmListener(this));
        locationDialog.show();
        return false;
    }

    /**
     * 位置提示点击
     */
    private static class LocationConfirmListener implements DialogConfirm.OnResultListener {

        private final BluetoothSearchFragment fragment;

        public LocationConfirmListener(BluetoothSearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onConfirm() {
            // After settings, onResume restarts the scan because scanRequested was set before
            // startScan first ran.
            PermissionUtil.openLocationSettings(fragment.activity);
            fragment.locationDialog.dismiss();
        }

        @Override
        public void onCancel() {
            // Refusing to enable location leaves the screen.
            fragment.back();
            fragment.locationDialog.dismiss();
        }
    }

    /*
     *   PIN输入弹框
     */
    public final void showPinDialog() {
        // Builds a four-box PIN entry that cannot be dismissed by back or outside taps. Cancel and
        // confirm are its only ways out.
        LayoutInflater inflater = LayoutInflater.from(activity);

        View v = inflater.inflate(R.layout.ixtetec_dialog_edit_code_four, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        AlertDialog ad = builder.create();
        ad.setCancelable(false);
        ad.getWindow().setGravity(Gravity.CENTER);
        ad.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        ad.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);

        EditText edit_1 = v.findViewById(R.id.edit_1);
        EditText edit_2 = v.findViewById(R.id.edit_2);
        EditText edit_3 = v.findViewById(R.id.edit_3);
        EditText edit_4 = v.findViewById(R.id.edit_4);

        TextView titleView = v.findViewById(R.id.dialog_confirm_title);

        TextView cancelView = v.findViewById(R.id.cancel);
        TextView confirmView = v.findViewById(R.id.confirm);
        // A one-element array so that the anonymous listeners below can share and change the index
        // of the box being edited.
        final int[] focus_index = new int[1];
        focus_index[0] = 0;

        // Maps box index 0 to 3 onto its EditText so listeners can move focus by number.
        final Map<Integer, EditText> codeMap = new HashMap<Integer, EditText>();
        codeMap.put(0, edit_1);
        codeMap.put(1, edit_2);
        codeMap.put(2, edit_3);
        codeMap.put(3, edit_4);

        // One watcher is shared by all four boxes. It acts on focus_index, which focusListener
        // keeps pointing at the box that has focus, rather than on the box that changed.
        final TextWatcher watcher = new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s){
                String input = String.valueOf(s);
                // Clearing a box fires this watcher with empty text; returning here keeps focus
                // where it is.
                if ("".equals(input)) {
                    return;
                }
                // A digit typed into the fourth box only hides the keyboard. In any earlier box,
                // it moves to the next box, so typing 1 in box 0 sets focus_index to 1.
                if (focus_index[0] == 3) {
                    // 隐藏键盘
                    hideKeyboard(codeMap.get(focus_index[0]));
                    return;
                }
                focus_index[0] = focus_index[0] + 1;
                EditText nextEdit = codeMap.get(focus_index[0]);
                nextEdit.setSelection(nextEdit.getText().length());
                nextEdit.requestFocus();
            }

        };


        View.OnKeyListener deleteKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Delete in an empty box moves back one and clears the previous box. With
                    // boxes 1, 2 and empty and focus on index 2, delete moves to index 1, clears
                    // the 2 and focuses it; in a non-empty box, delete falls through to normal
                    // editing.
                    if (codeMap.get(focus_index[0]).getText().length() <= 0 && focus_index[0] > 0) {
                        focus_index[0] = focus_index[0] - 1;
                        EditText previousEdit = codeMap.get(focus_index[0]);
                        previousEdit.setText("");
                        previousEdit.setSelection(previousEdit.getText().length());
                        previousEdit.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        };

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                // Tapping a box directly resets the shared index, so the watcher and delete
                // handling follow the box that has focus.
                int id = v.getId();
                if (id == R.id.edit_1){
                    focus_index[0] = 0;
                }else if (id == R.id.edit_2){
                    focus_index[0] = 1;
                }else if (id == R.id.edit_3){
                    focus_index[0] = 2;
                }else if (id == R.id.edit_4){
                    focus_index[0] = 3;
                }
            }
        };

        edit_1.addTextChangedListener(watcher);
        edit_1.setOnFocusChangeListener(focusListener);
        edit_1.setOnKeyListener(deleteKeyListener);

        edit_2.addTextChangedListener(watcher);
        edit_2.setOnFocusChangeListener(focusListener);
        edit_2.setOnKeyListener(deleteKeyListener);

        edit_3.addTextChangedListener(watcher);
        edit_3.setOnFocusChangeListener(focusListener);
        edit_3.setOnKeyListener(deleteKeyListener);

        edit_4.addTextChangedListener(watcher);
        edit_4.setOnFocusChangeListener(focusListener);
        edit_4.setOnKeyListener(deleteKeyListener);


        // The title shows deviceData.alias, or the name of the primary manager's record 1 when
        // deviceData is null.
        DeviceRecord deviceInfo = DeviceManagers.get(PrimaryDeviceManager.class).getDeviceInfo(1);
        titleView.setText(String.format(getResources().getString(R.string.ixtetec_device_bind_code_title), deviceData == null ? deviceInfo.name : deviceData.alias));

        edit_1.setSelection(edit_1.getText().length());
        edit_1.setFocusableInTouchMode(true);
        edit_1.requestFocus();

        // Keeps the soft keyboard up while the dialog shows, so the first box can be typed into at
        // once.
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        cancelView.setOnClickListener(new OnDebounceClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // Cancelling drops the connection and returns to searching, which starts a new
                // scan because scanRequested is false here.
                dialog = null;
                ad.dismiss();

                if (deviceController != null) {
                    deviceController.disconnect();
                }
                setStep(STEP_SEARCHING);
            }
        });

        confirmView.setOnClickListener(new OnDebounceClickListener() {

            @Override
            public void onDebounceClick(View v) {
                dialog = null;
                ad.dismiss();
                // Each box is parsed as an integer and cast to a byte, so boxes 1, 2, 3 and 4 give
                // bytes 1 to 4, not the character codes of the digits. Those bytes become a String
                // through the platform default charset.
                byte[] pinCode = new byte[4];
                try {
                    pinCode[0] = (byte) Integer.parseInt(edit_1.getText().toString());
                    pinCode[1] = (byte) Integer.parseInt(edit_2.getText().toString());
                    pinCode[2] = (byte) Integer.parseInt(edit_3.getText().toString());
                    pinCode[3] = (byte) Integer.parseInt(edit_4.getText().toString());
                    String pinCodeString = new String(pinCode);
                    startUnbind(pinCodeString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    ToastUtil.show(activity, activity.getResources().getString(R.string.ixtetec_outbind_fail));
                    if (deviceController != null) {
                        deviceController.disconnect();
                    }
                    setStep(STEP_FAIL);
                }
            }
        });

        // Replaces whatever dialog was tracked, so the PIN dialog becomes the one later flows
        // dismiss.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }

        this.dialog = ad;
        this.dialog.show();
    }

    /*
     *   开始解绑
     *  @param  code  String
     */

    public final void startUnbind(String code) {
        // The loading tip stays up on success; only a non-zero error code is handled in this
        // callback.
        LoadingUtil.show(activity, activity.getResources().getString(R.string.ixtetec_outbind_outbinding));

        BleService.ResultCallback callback = errorCode -> {
            if (errorCode != 0) {
                LoadingUtil.dismiss();

                // Once the user has pressed back, the error is swallowed after the tip is closed.
                if (destroyed) {
                    return;
                }

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                dialog = DialogTips.show(activity, R.string.ixtetec_outbind_title, R.string.ixtetec_outbind_fail, -1, () -> {
                    dialog = null;
                    if (deviceController != null) {
                        deviceController.disconnect();
                    }
                    setStep(STEP_FAIL);
                });
            }
        };

        // Only type 1 has an unbind-confirm request here; for other types, no request is sent.
        if (deviceData.type == 1) {
            PrimaryBindProtocol.getInstance().confirmUnbind(code, callback);
        }
    }

    /*
     *   请求PIN码解绑
     */
    public final void requestOutbindCode() {
        // The MAC comes from the primary manager as a string, and StringUtil.toBytes converts it
        // for the request payload.
        String macAddress = DeviceManagers.get(PrimaryDeviceManager.class).getMacAddress();

        LoadingUtil.show(activity, activity.getResources().getString(R.string.ixtetec_outbind_outbinding));

        // Set before the request so that the timeout task and onOutbindStateChanged treat the
        // outbind as still outstanding.
        outbindPending = true;

        PrimaryBindProtocol.getInstance().requestUnbind(StringUtil.toBytes(String.valueOf(macAddress)), errorCode -> {
            if (errorCode != 0) {
                LoadingUtil.dismiss();
                outbindPending = false;
                if (destroyed) {
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                dialog = DialogTips.show(activity, R.string.ixtetec_outbind_title, R.string.ixtetec_outbind_fail, -1, () -> {
                    dialog = null;
                    if (deviceController != null) {
                        deviceController.disconnect();
                    }
                    setStep(STEP_FAIL);
                });
            } else {
                // An accepted request starts a 20-second countdown, shown at once as 20;
                // OutbindTimeoutTask takes it from there.
                outbindCountdown = 20;
                LoadingUtil.update(String.format(activity.getResources().getString(R.string.ixtetec_outbind_countdown), outbindCountdown));
                handler.postDelayed(outbindTimeoutTask, 1000);
            }
        });
    }

    /*
     *   请求绑定数据
     */
    public final void requestBindCode() {
        String macAddress = DeviceManagers.get(PrimaryDeviceManager.class).getMacAddress();
        // Set before the request so that a bind result arriving through BindStateListener is not
        // discarded.
        bindPending = true;

        BleService.ResultCallback callback = errorCode -> {
            if (errorCode != 0) {
                LoadingUtil.dismiss();
                bindPending = false;
                if (destroyed) {
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                dialog = DialogTips.show(activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_fail, -1, () -> {
                    dialog = null;
                    if (deviceController != null) {
                        deviceController.disconnect();
                    }
                    setStep(STEP_FAIL);
                });
            } else {
                // An accepted bind request starts the 20-second countdown. Any state change from
                // the managers removes the task and stops it.
                bindCountdown = 20;
                LoadingUtil.update(String.format(activity.getResources().getString(R.string.ixtetec_bind_countdown), bindCountdown));
                handler.postDelayed(bindTimeoutTask, 1000);
            }
        };

        // The protocol singleton must match the controller chosen in onCreateView for the same
        // type.
        if (deviceData.type == 1) {
            PrimaryBindProtocol.getInstance().bind(StringUtil.toBytes(String.valueOf(macAddress)), callback);
        } else if (deviceData.type == 2) {
            SecondaryBindProtocol.getInstance().bind(StringUtil.toBytes(String.valueOf(macAddress)), callback);
        } else if (deviceData.type == 3) {
            TertiaryBindProtocol.getInstance().bind(StringUtil.toBytes(String.valueOf(macAddress)), callback);
        }
    }

    /**
     * 连接状态监听
     */
    private static class ConnectStateListener implements SecondaryDeviceManager.OnBindStateListener {
        /**
         * The fragment whose flags, dialog field and handler the connect-state handling below
         * updates.
         */
        private final BluetoothSearchFragment fragment;

        public ConnectStateListener(BluetoothSearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onConnectStateChanged(int state) {
            // Any reported state ends the bind countdown, whichever branch follows.
            fragment.handler.removeCallbacks(fragment.bindTimeoutTask);
            // State 0 only relabels the loading tip and keeps waiting.
            if (state == 0) {
                LoadingUtil.update(fragment.activity.getResources().getString(R.string.ixtetec_bind_updatebind));
            } else if (state == 3) {
                // State 3 ends the pending bind and asks the user whether to retry binding through
                // ConnectConfirmListener.
                fragment.bindPending = false;
                LoadingUtil.dismiss();
                // This confirmation is not stored in the dialog field, so other flows do not
                // dismiss it.
                DialogConfirm.show(fragment.activity, R.string.ixtetec_connect_dis_des, R.string.ixtetec_connect_unbind_runspirit, 3, new ConnectConfirmListener(this));
            } else if (state == 2) { // 电量不足
                // State 2 is the low-battery case: it returns to searching rather than failing,
                // and only if a bind was still pending.
                LoadingUtil.dismiss();
                if (fragment.bindPending) {
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                        fragment.dialog = null;
                    }
                    fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_power_low, -1, new ConnectPowerLowCallback(this));
                }
                fragment.bindPending = false;
            } else {
                // Any other state is a failure, shown only while a bind is pending; the flag is
                // cleared either way.
                LoadingUtil.dismiss();
                if (fragment.bindPending) {
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                        fragment.dialog = null;
                    }
                    fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_fail, -1, new ConnectFailCallback(this));
                }
                fragment.bindPending = false;
            }
        }
    }

    private static class ConnectConfirmListener implements DialogConfirm.OnResultListener {

        private final ConnectStateListener listener;

        public ConnectConfirmListener(ConnectStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConfirm() {
            // Retrying reopens the loading tip and sends a fresh bind request, which sets
            // bindPending again.
            LoadingUtil.show(listener.fragment.activity, listener.fragment.activity.getResources().getString(R.string.ixtetec_bind_binding));
            listener.fragment.requestBindCode();
        }

        @Override
        public void onCancel() {
            // Declining drops the connection and returns to searching, which starts a new scan.
            listener.fragment.dialog = null;
            listener.fragment.deviceController.disconnect();
            listener.fragment.setStep(STEP_SEARCHING);
        }
    }

    private static class ConnectPowerLowCallback implements DialogTips.OnConfirmListener {

        private final ConnectStateListener listener;

        public ConnectPowerLowCallback(ConnectStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConfirm() {
            // Low battery sends the user back to searching to pick a device again, not to the fail
            // step.
            listener.fragment.dialog = null;
            if (listener.fragment.deviceController != null) {
                listener.fragment.deviceController.disconnect();
            }
            listener.fragment.setStep(STEP_SEARCHING);
        }
    }

    private static class ConnectFailCallback implements DialogTips.OnConfirmListener {
        private final ConnectStateListener listener;

        public ConnectFailCallback(ConnectStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConfirm() {
            // Confirming a connect failure drops the connection and moves to the fail step, where
            // the next button offers a retry.
            listener.fragment.dialog = null;
            listener.fragment.deviceController.disconnect();
            listener.fragment.setStep(STEP_FAIL);
        }
    }

    /**
     * 绑定状态监听
     */
    private static class BindStateListener implements PrimaryDeviceManager.OnBindListener {

        private final BluetoothSearchFragment fragment;

        public BindStateListener(BluetoothSearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onBindStateChanged(int state) {
            // Each bind-state report cancels the bind countdown; the branches below decide what
            // follows.
            fragment.handler.removeCallbacks(fragment.bindTimeoutTask);
            if (state == 0) {
                LoadingUtil.update(fragment.activity.getResources().getString(R.string.ixtetec_bind_updatebind));
            } else if (state == 3) {
                // State 3 clears the pending bind and opens the outbind confirmation, which leads
                // to the PIN flow.
                fragment.bindPending = false;
                LoadingUtil.dismiss();
                fragment.showOutbindConfirm();
            } else if (state == 2) {
                // State 2 shows the low-battery tip only while a bind is pending and returns to
                // searching on confirm.
                LoadingUtil.dismiss();
                if (fragment.bindPending) {
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                        fragment.dialog = null;
                    }
                    fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_power_low, -1, new BindPowerLowCallback(this));
                }
                fragment.bindPending = false;
            } else {
                // Any other state is treated as a bind failure and ends in the fail step when
                // confirmed.
                LoadingUtil.dismiss();
                if (fragment.bindPending) {
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                        fragment.dialog = null;
                    }
                    fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_fail, -1, new BindFailCallback(this));
                }
                fragment.bindPending = false;
            }
        }

        @Override
        public void onBindResult(int errorCode, String pinCode) {
            // Results that come after a timeout, failure or disconnect have already cleared
            // bindPending and are dropped here.
            if (!fragment.bindPending) {
                return;
            }

            fragment.bindPending = false;
            boolean isBind = false;

            // The manager that matches the device type confirms the bind. An unknown type returns
            // without closing the loading tip.
            if (fragment.deviceData.type == 1) {
                isBind = DeviceManagers.get(PrimaryDeviceManager.class).isBound();
            } else if (fragment.deviceData.type == 2) {
                isBind = DeviceManagers.get(SecondaryDeviceManager.class).isBound();
            } else if (fragment.deviceData.type == 3) {
                isBind = DeviceManagers.get(TertiaryDeviceManager.class).isBound();
            } else {
                return;
            }

            // Success needs both a zero error code and the manager reporting the device as bound.
            if ((errorCode == 0) && (isBind)) {
                fragment.onBindSuccess();
            } else {

                LoadingUtil.dismiss();

                if (fragment.dialog != null) {
                    fragment.dialog.dismiss();
                    fragment.dialog = null;
                }

                // On confirm, a device that is still connected is first told to unbind, and
                // cleanup runs in that callback. A disconnected device is cleaned up immediately.
                // Both paths end in FAIL.
                fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_updatefail, -1, () -> {
                    fragment.dialog = null;
                    boolean connected = false;

                    if (fragment.deviceData.type == 1) {
                        connected = DeviceManagers.get(PrimaryDeviceManager.class).isConnected();
                    } else if (fragment.deviceData.type == 2) {
                        connected = DeviceManagers.get(SecondaryDeviceManager.class).isConnected();
                    } else if (fragment.deviceData.type == 3) {
                        connected = DeviceManagers.get(TertiaryDeviceManager.class).isConnected();
                    }

                    if (connected) {
                        // The unbind error code is not checked; cleanup and the move to FAIL
                        // happen whatever it is.
                        BleService.ResultCallback callback = unbindErrorCode -> {
                            fragment.deviceController.disconnect();

                            BoundDevice device = DeviceManagers.get(PrimaryDeviceManager.class).getCurrentDevice();
                            if (device != null) {
                                // 清空设备信息
                                DeviceManagers.get(PrimaryDeviceManager.class).unbindDevice(device, false);
                                // Resets the primary manager's current device: status 0, battery
                                // and rssi -1, identity and version strings empty, and needsSync
                                // set.
                                device.status = 0;
                                device.battery = -1;
                                device.rssi = -1;
                                device.model = "";
                                device.firmwareVersion = "";
                                device.mac = "";
                                device.hardwareVersion = "";
                                device.serialNumber = "";
                                device.softwareVersion = "";
                                device.manufacturer = "";
                                device.protocolVersion = "";
                                device.needsSync = true;
                            }


                            fragment.setStep(STEP_FAIL);
                        };

                        if (fragment.deviceData.type == 1) {
                            PrimaryBindProtocol.getInstance().unbind(callback);
                        } else if (fragment.deviceData.type == 2) {
                            SecondaryBindProtocol.getInstance().unbind(callback);
                        } else if (fragment.deviceData.type == 3) {
                            TertiaryBindProtocol.getInstance().unbind(callback);
                        }

                    } else {
                        // Same cleanup as the connected branch, without waiting for an unbind
                        // reply.
                        fragment.deviceController.disconnect();

                        BoundDevice device = DeviceManagers.get(PrimaryDeviceManager.class).getCurrentDevice();
                        if (device != null) {
                            // 清空设备信息
                            DeviceManagers.get(PrimaryDeviceManager.class).unbindDevice(device, false);
                            device.status = 0;
                            device.battery = -1;
                            device.rssi = -1;
                            device.model = "";
                            device.firmwareVersion = "";
                            device.mac = "";
                            device.hardwareVersion = "";
                            device.serialNumber = "";
                            device.softwareVersion = "";
                            device.manufacturer = "";
                            device.protocolVersion = "";
                            device.needsSync = true;
                        }
                        fragment.setStep(STEP_FAIL);
                    }
                });
            }
        }

        @Override
        public void onOutbindStateChanged(int state) {
            // Any outbind report stops that countdown and closes the loading tip before the
            // branches below.
            fragment.handler.removeCallbacks(fragment.outbindTimeoutTask);
            LoadingUtil.dismiss();
            // State 0 opens the PIN dialog; the PIN is sent through startUnbind.
            if (state == 0) {
                fragment.outbindPending = false;
                fragment.showPinDialog();
            } else {
                // Other states show the failure only while the outbind is still pending, then
                // clear the flag.
                if (fragment.outbindPending) {
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                        fragment.dialog = null;
                    }
                    fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_outbind_title, R.string.ixtetec_outbind_fail, -1, new OutbindFailCallback(this));
                }
                fragment.outbindPending = false;
            }
        }

        @Override
        public void onUnbindStateChanged(int errorCode) {
            // A successful unbind closes the tracked dialog and goes straight into a new bind
            // request on the same connection.
            if (errorCode == 0) {
                if (fragment.dialog != null) {
                    fragment.dialog.dismiss();
                    fragment.dialog = null;
                }

                LoadingUtil.show(fragment.activity, fragment.activity.getResources().getString(R.string.ixtetec_bind_binding));
                fragment.requestBindCode();
            } else {
                // An unbind failure closes the loading tip and ends in the fail step once
                // confirmed.
                LoadingUtil.dismiss();
                if (fragment.dialog != null) {
                    fragment.dialog.dismiss();
                    fragment.dialog = null;
                }
                fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_outbind_title, R.string.ixtetec_outbind_fail, -1, new UnbindFailCallback(this));
            }
        }
    }

    private static class BindPowerLowCallback implements DialogTips.OnConfirmListener {

        private final BindStateListener listener;

        public BindPowerLowCallback(BindStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConfirm() {
            // Low battery during bind returns to searching, mirroring ConnectPowerLowCallback.
            listener.fragment.dialog = null;
            if (listener.fragment.deviceController != null) {
                listener.fragment.deviceController.disconnect();
            }
            listener.fragment.setStep(STEP_SEARCHING);
        }
    }

    private static class BindFailCallback implements DialogTips.OnConfirmListener {
        private final BindStateListener listener;

        public BindFailCallback(BindStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConfirm() {
            // Confirming a bind failure drops the connection and shows the fail step.
            listener.fragment.dialog = null;
            listener.fragment.deviceController.disconnect();
            listener.fragment.setStep(STEP_FAIL);
        }
    }

    private static class OutbindFailCallback implements DialogTips.OnConfirmListener {

        private final BindStateListener listener;

        public OutbindFailCallback(BindStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConfirm() {
            // Confirming an outbind failure drops the connection and shows the fail step.
            listener.fragment.dialog = null;
            listener.fragment.deviceController.disconnect();
            listener.fragment.setStep(STEP_FAIL);
        }
    }

    private static class UnbindFailCallback implements DialogTips.OnConfirmListener {

        private final BindStateListener listener;

        public UnbindFailCallback(BindStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConfirm() {
            // Confirming an unbind failure drops the connection and shows the fail step.
            listener.fragment.dialog = null;
            listener.fragment.deviceController.disconnect();
            listener.fragment.setStep(STEP_FAIL);
        }
    }

    /**
     * 设备连接监听
     */
    private static class DeviceConnectListener extends BleService.ConnectionListener {

        private final BluetoothSearchFragment fragment;

        public DeviceConnectListener(BluetoothSearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onConnectResult(int errorCode) {
            // A failed connection shows a tip and then the fail step. No disconnect call is made,
            // unlike the bind failure paths.
            if (errorCode != 0) { // 连接失败
                LoadingUtil.dismiss();
                if (fragment.dialog != null) {
                    fragment.dialog.dismiss();
                    fragment.dialog = null;
                }

                fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_connect_fail, -1, () -> {
                    fragment.dialog = null;
                    fragment.setStep(STEP_FAIL);
                });
            } else { // 连接正常
                // Once connected, the bind request starts; the loading tip opened when the device
                // was chosen stays up for it.
                fragment.requestBindCode();
            }
        }

        @Override
        public void onDisconnected() {
            // cancelBinding clears scanRequested when a device is chosen, so drops are reported
            // only after a selection and while the step is binding. Disconnects during scanning
            // are ignored.
            if (!fragment.scanRequested) {
                if (fragment.step == STEP_BINDING) {
                    LoadingUtil.dismiss();
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                        fragment.dialog = null;
                    }
                    fragment.dialog = DialogTips.show(fragment.activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_disconnect, -1, new DisconnectCallback(this));
                    // Clears both pending flags and both countdowns so that no timeout or failure
                    // dialog replaces the disconnect tip.
                    fragment.bindPending = false;
                    fragment.outbindPending = false;
                    fragment.handler.removeCallbacks(fragment.bindTimeoutTask);
                    fragment.handler.removeCallbacks(fragment.outbindTimeoutTask);
                }
            }
        }

        @Override
        public void onBluetoothToggled(boolean enabled) {
            // When Bluetooth comes back on, a requested scan restarts. Once next has been pressed,
            // the screen also moves to searching.
            if (enabled) {
                if (fragment.scanRequested) {
                    fragment.startScan();
                }

                if (!fragment.waitingForNext) {
                    fragment.setStep(STEP_SEARCHING);
                }
            } else {
                // Switching Bluetooth off prompts to turn it on again and drops the screen back to
                // INIT.
                fragment.ensureBluetoothEnabled();
            }
        }
    }

    private static class DisconnectCallback implements DialogTips.OnConfirmListener {

        private final DeviceConnectListener listener;

        public DisconnectCallback(DeviceConnectListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConfirm() {
            // After a dropped connection during binding, confirming the tip lands on the fail
            // step.
            listener.fragment.dialog = null;
            listener.fragment.setStep(STEP_FAIL);
        }
    }

    /**
     * Created once per fragment instance. The same objects are registered in initViews and removed
     * in onDestroyView, so they must not be recreated.
     */
    public final SecondaryDeviceManager.OnBindStateListener connectListener = new ConnectStateListener( this);

    public final PrimaryDeviceManager.OnBindListener bindStateListener = new BindStateListener(this);

    public final BleService.ConnectionListener deviceListener = new DeviceConnectListener(this);

    public final UIHead.OnHeadListener headListener = new UIHead.OnHeadListener() {
        @Override
        public void onBack() {
            // Set before leaving so that asynchronous error callbacks still in flight close their
            // loading tip but skip their dialogs.
            destroyed = true;
            back();
        }

        @Override
        public void onMenu(View view) {
        }
    };

    public final OnSafeClickListener nextClickListener = new OnSafeClickListener() {
        @Override
        public void onSafeClick(View view) {
            // At INIT, pressing next marks that the user has started. Searching begins only if
            // Bluetooth is already on; otherwise it waits for onBluetoothToggled.
            if (step == STEP_INIT) {
                waitingForNext = false;
                if (ensureBluetoothEnabled()) {
                    setStep(STEP_SEARCHING);
                }
            } else if (step == STEP_FOUND) {
                // In FOUND, progress comes from tapping a device row; the button only asks the
                // user to choose one.
                ToastUtil.show(activity, "请选中一个设备");
            } else if (step == STEP_FAIL) {
                // From FAIL, the retry restarts the search, which clears the old rows and scans
                // again.
                setStep(STEP_SEARCHING);
            } else if (step == STEP_SUCCESS) {

                // An empty name, or one equal to the current nickname, skips the rename request.
                String deviceName = binding.nameEdit.getText().toString();
                // The device comes from the primary manager whatever deviceData.type is, and its
                // nickname is read without a null check.
                BoundDevice device = DeviceManagers.get(PrimaryDeviceManager.class).getCurrentDevice();
                if (StringUtil.isNotEmpty(deviceName) && !deviceName.equals(device.nickname)) {
                    DeviceManagers.get(PrimaryDeviceManager.class).rename(device.userId, device.deviceId, device.mac, deviceName);
                }

                BatFragment batFragment = new BatFragment();
                open(batFragment, false);
            }
        }
    };

    /**
     * 定时刷新扫描结果
     */
    private class ScanTask extends java.util.TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread. It copies the controller's results before sorting so that
            // the shared list itself is not reordered.
            ArrayList<BleService.ScanRecord> devices = new ArrayList<>();
            if (deviceController != null) {
                devices.addAll(deviceController.getScanResults());
            }

            // 按信号强度从强到弱排序
            java.util.Collections.sort(devices, new java.util.Comparator<BleService.ScanRecord>() {
                @Override
                public int compare(BleService.ScanRecord o1, BleService.ScanRecord o2) {
                    // Arguments are reversed so that stronger signals come first: comparing -48
                    // with -72 returns a negative value, so -48 sorts ahead.
                    return Integer.compare(o2.rssi, o1.rssi);
                }
            });

            // Views may only change on the main thread, so the sorted copy is handed to the
            // handler.
            handler.post(new ScanResultUpdater(devices));
        }
    }

    private class ScanResultUpdater implements Runnable {

        /**
         * Sorted copy of the scan records for this refresh; the updater does not modify it.
         */
        private final ArrayList<BleService.ScanRecord> list;

        public ScanResultUpdater(ArrayList<BleService.ScanRecord> devices) {
            list = devices;
        }

        @Override
        public void run() {
            // idx counts records that pass the filter and also names the row each record reuses,
            // so rows stay in signal order.
            int idx = 0;

            for (BleService.ScanRecord device : list) {
                // Skips records last seen more than 20 s ago or weaker than -65 dBm. From -50, -60
                // and -70 dBm, all fresh, only the first two get rows.
                if (System.currentTimeMillis() - device.scanTime > 20000 || device.rssi < -65) {
                    continue;
                }

                // A new row is added only when more records qualify than rows exist; otherwise the
                // existing row at this index is updated.
                if (foundDevices.size() <= idx) {
                    UIDeviceFind ui = new UIDeviceFind(activity, BluetoothSearchFragment.this, device, deviceController, new ScanDeviceListener());
                    foundDevices.add(ui);

                    binding.deviceList.addView(ui);
                } else {
                    UIDeviceFind ui = foundDevices.get(idx);
                    ui.setDevice(device);
                }
                idx++;
            }

            // 每次只移除一个多余的设备
            if (idx < foundDevices.size()) {
                // For example, with four rows and one qualifying record, the list shrinks to one
                // row over three refreshes, about nine seconds, and the extra rows keep their
                // older data until removed.
                UIDeviceFind ui = foundDevices.remove(foundDevices.size() - 1);
                if (ui != null) {
                    binding.deviceList.removeView(ui);
                }
            }

            // The first listed row moves searching to found. An empty list does not move found
            // back to searching here.
            if (!foundDevices.isEmpty() && step == STEP_SEARCHING) {
                setStep(STEP_FOUND);
            }
        }
    }

    private class ScanDeviceListener implements UIDeviceFind.DeviceFindListener {

        @Override
        public void onDeviceSelected(BleService.ScanRecord device) {
            // A row that hands over no record is ignored.
            if (device == null) {
                return;
            }
            // Without a network connection, only a tip is shown and nothing is connected.
            if (!NetworkUtil.isAvailable(activity)) {
                DialogTips.show(activity, R.string.ixtetec_network_err_title, R.string.ixtetec_network_err_content, -1, new DialogTips.OnConfirmListener() {

                    @Override
                    public void onConfirm() {

                    }
                });
                return;
            }

            // This confirmation is not stored in the dialog field, so other flows do not dismiss
            // it.
            DialogConfirm.show(activity, R.string.ixtetec_bind_title, R.string.ixtetec_bind_content, -1, new DialogConfirm.OnResultListener() {


                @Override
                public void onConfirm() {

                    // Setting binding before connecting lets onDisconnected recognize a drop that
                    // happens during the bind. Binding does not start a scan.
                    setStep(STEP_BINDING);

                    LoadingUtil.show(activity, activity.getResources().getString(R.string.ixtetec_bind_binding));
                    // Only the controller for types 1, 2 or 3 connects; its result arrives through
                    // deviceListener's onConnectResult.
                    if (deviceData.type == 1) {
                        PrimaryBleController.getInstance().connect(device);
                    } else if (deviceData.type == 2) {
                        SecondaryBleController.getInstance().connect(device);
                    } else if (deviceData.type == 3) {
                        TertiaryBleController.getInstance().connect(device);
                    }

                    // Stops scanning and clears scanRequested after the connect call, so onResume
                    // will not restart the scan during binding.
                    cancelBinding();
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }
}
