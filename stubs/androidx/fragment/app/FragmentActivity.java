// Stand-in for AndroidX's androidx.fragment.app.FragmentActivity, which no registry here serves:
// a platform Activity whose support fragment manager is its platform fragment manager.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // Makes a new wrapper on every call, where AndroidX returns one manager.
        return new FragmentManager(getFragmentManager());
    }
}
