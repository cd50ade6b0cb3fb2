/*
 * Debounces clicks for each listener instance, timing them with elapsedRealtime so wall-clock
 * changes have no effect.
 */
package framework.widget.click;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a tap coming less than MIN_INTERVAL_MS after the last one it passed.
 */
public abstract class OnSafeClickListener implements View.OnClickListener {

    public static final long MIN_INTERVAL_MS = 500;

    /**
     * Starts at minus the interval so the first tap passes even at elapsed time 0: 0 - (-500) =
     * 500, which meets the limit.
     */
    private long lastClickTime = -MIN_INTERVAL_MS;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // The time is updated only when a tap passes, so taps at 0, 300 and 600 ms pass at 0 and
        // 600.
        if (now - lastClickTime >= MIN_INTERVAL_MS) {
            lastClickTime = now;
            onSafeClick(view);
        }
    }

    public abstract void onSafeClick(View view);
}
