// Stand-in for AndroidX's androidx.core.content.ContextCompat, which no registry here serves: the
// two calls the app makes, answered by the platform Context (API 23 and later).
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * No SDK-version branch, unlike AndroidX, which falls back on older platforms.
 */
public final class ContextCompat {

    private ContextCompat() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
