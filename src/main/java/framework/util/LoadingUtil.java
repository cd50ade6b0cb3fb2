/*
 * Keeps one ProgressDialog in a static field. show closes any open one before making another, so
 * two loaders never stack, and dismiss clears the field, so update and showTip do nothing when
 * none is open.
 */
package framework.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one loading dialog of the app: shown with an optional text, updated, and closed.
 */
public final class LoadingUtil {

    private static ProgressDialog dialog;

    private LoadingUtil() {
    }

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, String message) {
        // Closes any open loader first, so no dialog is left showing with nothing holding it.
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void update(String message) {
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    /**
     * Closes the loading dialog and shows the message in its place as a toast.
     */
    public static void showTip(String message) {
        if (dialog != null) {
            // The toast takes the dialog's context before dismiss sets the field to null.
            ToastUtil.show(dialog.getContext(), message);
            dismiss();
        }
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
