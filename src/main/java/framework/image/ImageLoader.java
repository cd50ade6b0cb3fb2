/*
 * Wraps Glide, passing the view's context so Glide ties the request to that context.
 */
package framework.image;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public final class ImageLoader {

    private ImageLoader() {
    }

    /** Loads the image at url into the view; a null url leaves the view empty. */
    public static void load(ImageView view, String url) {
        Glide.with(view.getContext()).load(url).into(view);
    }
}
