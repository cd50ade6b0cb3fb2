/*
 * Builds a confirm view as a relative layout and can host it in an AlertDialog that back presses
 * and outside taps cannot close. The constructor inflates the layout, fills the title and text,
 * and wires both buttons to close the dialog before calling the listener. The static show methods
 * create the view, set the button texts, then assign the dialog field that close reads. Because
 * close dismisses only when that field is set, a view built with the constructor and placed
 * elsewhere calls the listener without closing anything.
 */
package com.ixtetec.device.dialog;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.ixtetec.device.R;
import com.ixtetec.device.view.ui.IxtetecRelativeLayout;

import framework.base.fragment.BaseFragment;

/**
 * A view with a title, a text, and cancel and confirm buttons that call the result listener. show
 * and showWithButtons put it in a dialog that each button closes. The int they take has no meaning
 * here; it stays for the callers.
 */
public class DialogConfirm extends IxtetecRelativeLayout {

    public interface OnResultListener {
        void onConfirm();

        void onCancel();
    }

    public final TextView titleView;
    public final TextView contentView;
    public final TextView cancelView;
    public final TextView confirmView;
    private OnResultListener listener;
    private Dialog dialog;

    public DialogConfirm(FragmentActivity activity, BaseFragment host, String title, String content, OnResultListener listener) {
        super(activity, host);
        // Inflated with attachToRoot false and then added, so rootView holds the layout's own root
        // rather than this layout.
        rootView = LayoutInflater.from(activity).inflate(R.layout.ixtetec_dialog_confirm, this, false);
        addView(rootView);
        titleView = rootView.findViewById(R.id.dialog_confirm_title);
        contentView = rootView.findViewById(R.id.dialog_confirm_content);
        cancelView = rootView.findViewById(R.id.cancel);
        confirmView = rootView.findViewById(R.id.confirm);
        titleView.setText(title);
        contentView.setText(content);
        this.listener = listener;
        // Each tap closes first, then calls the listener read from the field at tap time, so one
        // set later through setOnResultListener is the one called.
        cancelView.setOnClickListener(v -> {
            close();
            this.listener.onCancel();
        });
        confirmView.setOnClickListener(v -> {
            close();
            this.listener.onConfirm();
        });
    }

    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    private void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static Dialog show(FragmentActivity activity, int title, int content, int unused, OnResultListener listener) {
        // Uses the standard confirm and cancel strings as the button texts.
        return showWithButtons(activity, title, content, R.string.ixtetec_confirm, R.string.ixtetec_cancel, unused, listener);
    }

    public static Dialog showWithButtons(FragmentActivity activity, int title, int content, int confirm, int cancel, int unused, OnResultListener listener) {
        DialogConfirm view = new DialogConfirm(activity, null, activity.getString(title), activity.getString(content), listener);
        view.confirmView.setText(confirm);
        view.cancelView.setText(cancel);
        // The dialog is stored on the view before it is shown, so close can dismiss it from either
        // button.
        view.dialog = new AlertDialog.Builder(activity).setView(view).create();
        // With cancelable off, the user can close the dialog only through one of the two buttons.
        view.dialog.setCancelable(false);
        view.dialog.show();
        return view.dialog;
    }
}
