/*
 * Passes every click that OnSafeClickListener lets through on to onDebounceClick. onSafeClick is
 * final, so subclasses implement only onDebounceClick.
 */
package app.device.widget;

import android.view.View;

import framework.widget.click.OnSafeClickListener;

/**
 * A click listener that drops a second tap that comes too soon (see OnSafeClickListener).
 */
public abstract class OnDebounceClickListener extends OnSafeClickListener {

    @Override
    public final void onSafeClick(View view) {
        onDebounceClick(view);
    }

    public abstract void onDebounceClick(View view);
}
