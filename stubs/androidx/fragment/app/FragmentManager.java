// Stand-in for AndroidX's androidx.fragment.app.FragmentManager, which no registry here serves:
// the members this app calls, handed to the platform's android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        return (Fragment) manager.findFragmentByTag(tag);
    }

    public boolean executePendingTransactions() {
        return manager.executePendingTransactions();
    }

    public int getBackStackEntryCount() {
        return manager.getBackStackEntryCount();
    }

    /**
     * Takes a boolean where AndroidX takes int flags; true maps to POP_BACK_STACK_INCLUSIVE.
     */
    public void popBackStack(String name, boolean inclusive) {
        manager.popBackStack(name, inclusive ? android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
    }
}
