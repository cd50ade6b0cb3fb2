/*
 * Shows a blank page. onCreateView builds an empty FrameLayout on the inherited activity field and
 * keeps it in the inherited rootView before returning it.
 */
package app.device.bind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import framework.base.fragment.BaseFragment;

/**
 * The screen the add-device screen opens once the device is bound. Nothing in this project gives
 * it more than opening: it shows an empty page.
 */
public class BatFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new FrameLayout(activity);
        return rootView;
    }
}
