/*
 * Gives each screen a handle to its BaseActivity, captured in onAttach, and routes open, back and
 * exit through that activity. The cast in onAttach means the fragment can attach only to a
 * BaseActivity, and the moves work only after attach, since activity is null before.
 */
package framework.base.fragment;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import framework.base.activity.BaseActivity;

/**
 * A screen shown by a BaseActivity: its root view, its activity, and the moves to another screen
 * and back.
 */
public class BaseFragment extends Fragment {

    public View rootView;
    public BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    /**
     * Shows the fragment in place of this screen; with keep, back comes back to this screen.
     */
    public void open(BaseFragment fragment, boolean keep) {
        activity.open(fragment, keep);
    }

    public void back() {
        // back is exit with no tag and not inclusive.
        exit(false, null);
    }

    /**
     * Leaves this screen for the one kept under tag (that one too when inclusive), or for the one
     * before when tag is null; with none kept the activity closes.
     */
    public void exit(boolean inclusive, String tag) {
        activity.back(inclusive, tag);
    }
}
