/*
 * Renames the debounced callback: onSafeClick is final here, so subclasses implement onViewClick
 * and keep the same debounce.
 */
package core.sdk.device.ui.listener;

import android.view.View;

import framework.widget.click.OnSafeClickListener;

/**
 * A click listener that drops a second tap that comes too soon (see OnSafeClickListener).
 */
public abstract class ViewClickListener extends OnSafeClickListener {

    @Override
    public final void onSafeClick(View view) {
        onViewClick(view);
    }

    public abstract void onViewClick(View view);
}
