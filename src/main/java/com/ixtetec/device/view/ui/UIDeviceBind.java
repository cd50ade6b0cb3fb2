/*
 * A banner placed in a host fragment that shows one of two hint texts and a close button. The
 * constructor's bindPending flag picks the initial text, and setBindState later changes both the
 * text and the banner's visibility. Clicking the close button hands this banner to the host's
 * onBindClose. Clicking the hint text does nothing.
 */
package com.ixtetec.device.view.ui;

import core.sdk.device.ui.callback.DeviceBindHandler;
import core.sdk.device.ui.listener.ViewClickListener;
import framework.base.fragment.BaseFragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixtetec.device.R;

public class UIDeviceBind extends IxtetecRelativeLayout {

    public TextView bindText;
    public ImageView closeView;

    /**
     * True selects the click_bind1 text. setBindState also hides the banner when this is true and
     * shows it when false.
     */
    public boolean bindPending;

    public final ViewClickListener noopClickListener = new ViewClickListener() {
        @Override
        public void onViewClick(View v) {
            // clicks on the hint text do nothing
        }
    };

    public UIDeviceBind(FragmentActivity activity, BaseFragment host, boolean bindPending) {
        super(activity, host);
        rootView = LayoutInflater.from(this.activity).inflate(R.layout.ixtetec_ui_device_bind, null);
        this.addView(rootView);

        this.bindPending = bindPending;

        findViews();
        setupListeners();
    }

    /**
     * Unlike the constructor, this also changes visibility: state true hides the banner, and false
     * makes it visible.
     */
    public void setBindState(boolean state) {
        bindPending = state;
        if (bindPending) {
            setVisibility(View.GONE);
            bindText.setText(R.string.ixtetec_click_bind1);
        } else {
            setVisibility(View.VISIBLE);
            bindText.setText(R.string.ixtetec_bluetooth_close1);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public final void findViews() {
        bindText = rootView.findViewById(R.id.device_bind_text);
        closeView = rootView.findViewById(R.id.device_bind_close);
    }

    public final void setupListeners() {
        bindText.setOnClickListener(noopClickListener);
        closeView.setOnClickListener(closeClickListener);

        // Only the text is set here, so the banner keeps its default visibility until setBindState
        // is called.
        if (bindPending) {
            bindText.setText(R.string.ixtetec_click_bind1);

        } else {
            bindText.setText(R.string.ixtetec_bluetooth_close1);
        }
    }

    /**
     * The host passed to the constructor must implement DeviceBindHandler, or this cast throws
     * ClassCastException on the first close click.
     */
    public ViewClickListener closeClickListener = new ViewClickListener() {
        @Override
        public void onViewClick(View v) {
            ((DeviceBindHandler) host).onBindClose(UIDeviceBind.this);
        }
    };

}
