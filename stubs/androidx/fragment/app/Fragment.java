// Stand-in for AndroidX's androidx.fragment.app.Fragment, which no registry here serves: the
// platform's android.app.Fragment, with its lifecycle, under the AndroidX name.
package androidx.fragment.app;

/**
 * Extends the platform Fragment, which AndroidX's Fragment does not.
 */
public class Fragment extends android.app.Fragment {
}
