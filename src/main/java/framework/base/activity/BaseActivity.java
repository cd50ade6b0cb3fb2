/*
 * Swaps fragments into the window's content area and keys each transaction by the fragment's class
 * name, so back can pop to a screen by that tag. Permission answers are passed on to
 * PermissionUtil.
 */
package framework.base.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import framework.base.fragment.BaseFragment;
import framework.util.PermissionUtil;

/**
 * Shows one BaseFragment at a time in its content view and goes back through those kept.
 */
public class BaseActivity extends AppCompatActivity {

    public void open(BaseFragment fragment, boolean keep) {
        String tag = fragment.getClass().getName();
        // replace removes whatever fragment is in the content view, so only one screen shows at a
        // time.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag);
        if (keep) {
            transaction.addToBackStack(tag);
        }
        // commitAllowingStateLoss lets a switch go through even after the activity's state was
        // saved, at the cost of the change being lost on restore.
        transaction.commitAllowingStateLoss();
    }

    public void back(boolean inclusive, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        // With nothing kept there is no earlier screen, so the activity finishes instead of
        // popping.
        if (manager.getBackStackEntryCount() == 0) {
            finish();
        } else {
            manager.popBackStack(tag, inclusive);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and permission names are dropped; PermissionUtil matches results only
        // by position.
        PermissionUtil.onRequestPermissionsResult(grantResults);
    }
}
