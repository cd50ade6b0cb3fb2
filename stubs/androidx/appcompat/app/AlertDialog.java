// Stand-in for AndroidX's androidx.appcompat.app.AlertDialog, which no registry here serves: the
// platform's android.app.AlertDialog, built from a view by the Builder members the app calls.
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /**
     * Keeps only the view; AndroidX's Builder also sets title, message and buttons.
     */
    public static class Builder {

        private final Context context;
        private View view;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setView(view);
            return dialog;
        }
    }
}
