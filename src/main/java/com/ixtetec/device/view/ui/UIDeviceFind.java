/*
 * A list row for one BLE scan result. It shows the device name, or an unknown-device text when
 * there is none, and a four-level signal icon based on RSSI. Tapping the row passes the current
 * scan record to the DeviceFindListener. setDevice swaps the record and refreshes the title and
 * the icon.
 */
package com.ixtetec.device.view.ui;

import ble.BleController;
import ble.BleService;
import core.sdk.device.ui.listener.ViewClickListener;
import framework.base.fragment.BaseFragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixtetec.device.R;

public class UIDeviceFind extends IxtetecRelativeLayout {

    public ImageView signalView;
    public TextView titleView;

    public BleService.ScanRecord device;
    public DeviceFindListener listener = null;
    public final BleController deviceScanner;

    public UIDeviceFind(FragmentActivity activity, BaseFragment host, BleService.ScanRecord device, BleController deviceScanner, DeviceFindListener listener) {
        super(activity, host);
        this.device = device;
        this.deviceScanner = deviceScanner;
        this.listener = listener;

        rootView = LayoutInflater.from(this.activity).inflate(R.layout.ixtetec_ui_device_find, null);
        this.addView(rootView);

        findViews();
        setupViews();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public final void findViews() {
        titleView = rootView.findViewById(R.id.device_find_title);
        signalView = rootView.findViewById(R.id.device_find_signal);
    }

    public final void setupViews() {
        rootView.setOnClickListener(clickListener);
        titleView.setText(device != null ? device.bluetoothDevice.getName() : getResources().getString(R.string.ixtetec_unknown_device));
        updateSignalIcon();
    }

    /**
     * RSSI below -90 gives level 0, -90 to -71 gives level 1, -70 to -51 gives level 2, and -50 or
     * higher gives level 3. For example, -75 fails the first test and passes the second, so it
     * shows gps_signal_1. A null device leaves the icon as it was.
     */
    public final void updateSignalIcon() {
        if (device == null) {
            return;
        }

        int drawableId;
        int rssi = device.rssi;
        if (rssi < -90) {
            drawableId = R.drawable.gps_signal_0;
        } else if (rssi < -70) {
            drawableId = R.drawable.gps_signal_1;
        } else if (rssi < -50) {
            drawableId = R.drawable.gps_signal_2;
        } else {
            drawableId = R.drawable.gps_signal_3;
        }

        signalView.setImageResource(drawableId);
    }

    /**
     * Passing null switches the title to the unknown-device text but keeps the previous signal
     * icon.
     */
    public void setDevice(BleService.ScanRecord device) {
        this.device = device;
        titleView.setText(device != null ? device.bluetoothDevice.getName() : getResources().getString(R.string.ixtetec_unknown_device));
        updateSignalIcon();
    }

    /**
     * The whole row is the click target. With no listener nothing happens, and a null device is
     * passed through unchanged.
     */
    public final ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onViewClick(View v) {
            if (listener != null) {
                listener.onDeviceSelected(device);
            }
        }
    };

    public static interface DeviceFindListener {
        void onDeviceSelected(BleService.ScanRecord device);
    }
}
