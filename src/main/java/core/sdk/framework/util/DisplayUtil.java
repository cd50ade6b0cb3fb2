/*
 * Uses the system resources' density, not an activity's, and rounds to the nearest int: at density
 * 2.75, 10 dp gives 27.5, which rounds to 28 px.
 */
package core.sdk.framework.util;

import android.content.res.Resources;

/**
 * Converts between pixels and dp at the screen's density.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    public static int pxToDp(float px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
