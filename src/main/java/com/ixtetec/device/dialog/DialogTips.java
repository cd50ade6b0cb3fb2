/*
 * Static-only helper around the framework AlertDialog builder; the private constructor keeps it
 * from being instantiated.
 */
package com.ixtetec.device.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.ixtetec.device.R;

/**
 * A dialog with a title, a text and one button that closes it and calls the listener. The int
 * that show takes has no meaning here; it stays for the callers.
 */
public final class DialogTips {

    public interface OnConfirmListener {
        void onConfirm();
    }

    private DialogTips() {
    }

    public static Dialog show(Context context, int title, int content, int unused, OnConfirmListener listener) {
        // Title and content are string resource ids; a positive button on an AlertDialog dismisses
        // the dialog itself after the lambda runs, so the listener needs no dismiss.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.ixtetec_confirm, (dialog, which) -> listener.onConfirm())
                .show();
    }
}
