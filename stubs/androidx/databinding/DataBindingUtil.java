// Stand-in for AndroidX's androidx.databinding.DataBindingUtil, which no registry here serves:
// inflates a layout and makes its binding class, found by the generator's naming rule
// (layout item_net_error of package p: p.databinding.ItemNetErrorBinding, built on the root).
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class DataBindingUtil {

    private DataBindingUtil() {
    }

    /**
     * Finds the binding class by name through reflection and needs a constructor that takes the
     * root View. AndroidX looks the binding up in its generated mapper instead.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        StringBuilder name = new StringBuilder(inflater.getContext().getResources().getResourcePackageName(layoutId)).append(".databinding.");
        for (String word : inflater.getContext().getResources().getResourceEntryName(layoutId).split("_")) {
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        try {
            return (T) Class.forName(name.append("Binding").toString()).getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no binding class for layout " + layoutId, e);
        }
    }
}
